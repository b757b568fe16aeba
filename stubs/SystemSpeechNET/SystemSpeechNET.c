/*
 * Stand-in for SystemSpeechNET.dll, the Windows speech library that DraviTia.WinSpeech loads
 * through JNA and that can't be had here. It exports what WinSpeech.NETDLL declares and hands the
 * recognition itself to Debian's PocketSphinx with its US-English model.
 * Strings arrive and leave in Shift_JIS (CP932, whose ASCII half is plain ASCII as in Java), since
 * WinSpeech sets jna.encoding so; a Java boolean arrives as an int. int results are 0 on success.
 * With no microphone here, the default audio device is the 16 kHz 16-bit mono WAV file named by
 * the environment variable SYSTEMSPEECH_DEFAULT_AUDIO.
 */
#define _GNU_SOURCE
#include <iconv.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>

#define SJIS "CP932"

typedef void (*HypothesizedFunc)(char **data, float *confidence);
typedef void (*RecognizedFunc)(char **data, int *size);

/* Guards everything below; recursive, so that a callback may call back in. */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static ps_decoder_t *decoder;
static FILE *input;
static char *logEncode, *logFolder, *logName, *grammarName; /* file names in UTF-8 */
static char *recognized, *hypothesized;                    /* Shift_JIS */
static int logSwitch;
static HypothesizedFunc hypothesizedFunc;
static RecognizedFunc recognizedFunc;
static pthread_t worker;
static int started;                    /* a background thread not yet joined */
static volatile int running, stopping; /* it still works; it is asked to stop */

/* Converts text with iconv, or copies it where iconv lacks an encoding; the result is malloc'd and
 * NUL-padded, its length in bytes in *size. */
static char *convert(const char *to, const char *from, const char *text, size_t *size)
{
    size_t left = strlen(text), room = left * 4;
    char *out = calloc(room + 4, 1), *in = (char *)text, *at = out;
    iconv_t cd = iconv_open(to, from);
    if (cd == (iconv_t)-1) {
        memcpy(out, text, left);
        at += left;
    } else {
        iconv(cd, &in, &left, &at, &room);
        iconv_close(cd);
    }
    if (size)
        *size = at - out;
    return out;
}

static void keep(char **slot, char *value)
{
    pthread_mutex_lock(&lock);
    free(*slot);
    *slot = value;
    pthread_mutex_unlock(&lock);
}

static char *fromSjis(const char *text)
{
    return text ? convert("UTF-8", SJIS, text, NULL) : NULL;
}

/* Appends a line given in Shift_JIS to the speech log, in the log's encoding, while logging is on. */
static void writeLog(const char *line)
{
    char path[PATH_MAX], *text, *log;
    size_t size;
    FILE *f;
    if (!logSwitch || asprintf(&text, "%s\n", line) < 0)
        return;
    if (logName)
        snprintf(path, sizeof path, "%s", logName);
    else
        snprintf(path, sizeof path, "%s/SystemSpeechNET.log", logFolder);
    log = convert(logEncode, SJIS, text, &size);
    if ((f = fopen(path, "ab"))) {
        fwrite(log, 1, size, f);
        fclose(f);
    }
    free(text);
    free(log);
}

static int fail(const char *function, const char *why)
{
    char line[256];
    snprintf(line, sizeof line, "%s error: %s", function, why);
    pthread_mutex_lock(&lock);
    writeLog(line);
    pthread_mutex_unlock(&lock);
    return -1;
}

/* The log encodings are the names that WinSpeech.MapInit gives, or Java's own names. */
void SetLogEncode(const char *encoding, const char *libPath)
{
    keep(&logEncode, strdup(!strcmp(encoding, "utf-16") ? "UTF-16LE"
                            : !strcmp(encoding, "unicodeFFFE") ? "UTF-16BE" : encoding));
    keep(&logFolder, fromSjis(libPath));
}

void SetLogName(const char *fileName) { keep(&logName, fromSjis(fileName)); }

void SetGrammarName(const char *fileName) { keep(&grammarName, fromSjis(fileName)); }

void SetLogSwitch(int logSw) { logSwitch = logSw; }

void SetHypothesizedCallBackFunc(HypothesizedFunc f) { hypothesizedFunc = f; }

void SetRecognizedCallbackFunc(RecognizedFunc f) { recognizedFunc = f; }

/* Joins the background recognition; nonzero when none was started. */
static int stop(void)
{
    if (!started)
        return -1;
    stopping = 1;
    pthread_join(worker, NULL);
    started = stopping = 0;
    return 0;
}

void CloseEngine(void)
{
    stop();
    pthread_mutex_lock(&lock);
    if (decoder)
        ps_free(decoder);
    decoder = NULL;
    pthread_mutex_unlock(&lock);
}

/* Grammar searches the JSGF file named by SetGrammarName, dictation the model's language model. */
static int setMode(const char *function, int grammar)
{
    if (!decoder)
        return fail(function, "no engine is open");
    if (grammar && !grammarName)
        return fail(function, "no grammar file");
    if (grammar && ps_set_jsgf_file(decoder, "grammar", grammarName))
        return fail(function, "the grammar file doesn't load");
    if (ps_set_search(decoder, grammar ? "grammar" : "_default"))
        return fail(function, "the search can't change now");
    return 0;
}

int OpenEngine(int grammar)
{
    int ret;
    CloseEngine();
    pthread_mutex_lock(&lock);
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", MODELDIR "/en-us",
                                   "-lm", MODELDIR "/en-us.lm.bin",
                                   "-dict", MODELDIR "/cmudict-en-us.dict", "-logfn", "/dev/null", NULL);
    decoder = config ? ps_init(config) : NULL;
    cmd_ln_free_r(config);
    ret = decoder ? setMode("OpenEngine", grammar) : fail("OpenEngine", "the model doesn't load");
    if (ret && decoder) {
        ps_free(decoder);
        decoder = NULL;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int SetDictationType(int grammar)
{
    pthread_mutex_lock(&lock);
    int ret = setMode("SetDictationType", grammar);
    pthread_mutex_unlock(&lock);
    return ret;
}

static unsigned long little(const unsigned char *p, int bytes)
{
    unsigned long value = 0;
    while (bytes--)
        value = value << 8 | p[bytes];
    return value;
}

/* Opens a 16 kHz 16-bit mono PCM WAV file at the start of its samples. */
static FILE *openWav(const char *path)
{
    unsigned char head[12], fmt[16];
    int pcm = 0;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f && fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
        while (fread(head, 1, 8, f) == 8) {
            long size = little(head + 4, 4);
            if (!memcmp(head, "data", 4) && pcm)
                return f;
            if (!memcmp(head, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                pcm = little(fmt, 2) == 1 && little(fmt + 2, 2) == 1 && little(fmt + 4, 4) == 16000
                      && little(fmt + 14, 2) == 16;
                size -= 16;
            }
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    if (f)
        fclose(f);
    return NULL;
}

/* Choosing an input, even the same one again, reads it from its beginning. */
static int setInput(const char *function, const char *path)
{
    pthread_mutex_lock(&lock);
    if (input)
        fclose(input);
    input = openWav(path);
    pthread_mutex_unlock(&lock);
    return input ? 0 : fail(function, "no 16 kHz 16-bit mono PCM WAV file to read");
}

int SetInputWavFile(const char *fileName)
{
    char *path = fromSjis(fileName);
    int ret = setInput("SetInputWavFile", path);
    free(path);
    return ret;
}

int SetInputDefaultAudio(void)
{
    return setInput("SetInputDefaultAudio", getenv("SYSTEMSPEECH_DEFAULT_AUDIO"));
}

/* Keeps the partial hypothesis and hands it to the callback when it has changed. */
static void hypothesize(void)
{
    const char *partial = ps_get_hyp(decoder, NULL);
    char *text = convert(SJIS, "UTF-8", partial ? partial : "", NULL);
    float confidence;
    if (!strcmp(text, hypothesized)) {
        free(text);
        return;
    }
    keep(&hypothesized, text);
    confidence = logmath_exp(ps_get_logmath(decoder), ps_get_prob(decoder));
    if (hypothesizedFunc)
        hypothesizedFunc(&text, &confidence);
}

/* Recognizes one utterance, with the lock held, from at most maxSamples of the input: speech that
 * the decoder's voice activity detection ends with silence, or the end of the input ends. */
static int recognize(long maxSamples)
{
    int16 samples[512];
    int speech = 0, ended = 0, size;
    const char *best;
    char *text;
    keep(&hypothesized, strdup(""));
    ps_start_utt(decoder);
    while (!ended && maxSamples > 0 && !stopping) {
        size_t n = fread(samples, 2, maxSamples < 512 ? maxSamples : 512, input);
        maxSamples -= n;
        ps_process_raw(decoder, samples, n, FALSE, FALSE);
        hypothesize();
        speech |= ps_get_in_speech(decoder);
        ended = n == 0 || (speech && !ps_get_in_speech(decoder));
    }
    ps_end_utt(decoder);
    if (!ended || !speech || !(best = ps_get_hyp(decoder, NULL)))
        return -1;
    keep(&recognized, text = convert(SJIS, "UTF-8", best, NULL));
    writeLog(text);
    size = strlen(text);
    if (recognizedFunc)
        recognizedFunc(&text, &size);
    return 0;
}

int StartRecognized(int timeOut)
{
    int ret;
    pthread_mutex_lock(&lock);
    if (!decoder || !input)
        ret = fail("StartRecognized", "no engine or no input");
    else if (recognize(timeOut * 16L))
        ret = fail("StartRecognized", "no utterance ended");
    else
        ret = 0;
    pthread_mutex_unlock(&lock);
    return ret;
}

static void *recognizeAsync(void *single)
{
    int more = 1;
    while (more) {
        pthread_mutex_lock(&lock);
        more = !recognize(LONG_MAX) && !single && !stopping;
        pthread_mutex_unlock(&lock);
    }
    running = 0;
    return NULL;
}

int StartAsyncRecognized(int single)
{
    int ret = 0;
    if (running)
        return fail("StartAsyncRecognized", "recognition is already running");
    stop(); /* joins a recognition that ended with its input */
    pthread_mutex_lock(&lock);
    if (!decoder || !input)
        ret = fail("StartAsyncRecognized", "no engine or no input");
    else {
        started = running = 1;
        pthread_create(&worker, NULL, recognizeAsync, (void *)(long)single);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int StopAsyncRecognized(void)
{
    return stop() ? fail("StopAsyncRecognized", "no recognition is running") : 0;
}

static const char *reply(char **text)
{
    static __thread char *copy; /* kept until this thread's next call, for JNA to read */
    pthread_mutex_lock(&lock);
    free(copy);
    copy = strdup(*text ? *text : "");
    pthread_mutex_unlock(&lock);
    return copy;
}

const char *GetSpeechRecognized(void) { return reply(&recognized); }

const char *GetSpeechHypothesized(void) { return reply(&hypothesized); }
