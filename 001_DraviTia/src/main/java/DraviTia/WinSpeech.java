/*
 * Wraps a native speech-recognition library loaded through JNA and forwards each public method to
 * it. The constructor picks a charset for JNA strings and for the library's log, checks the
 * library directory, loads the library into the static INSTANCE, and hands it the encoding and
 * path. Because INSTANCE is static, every WinSpeech object shares the most recently loaded
 * library, and a constructor must finish before any other method runs. Callback setters find a
 * user method by reflection and wrap it in a JNA Callback, which is kept in a static field.
 */
package DraviTia;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;

public class WinSpeech {
    private static final String DLLNAME = "SystemSpeechNET.dll";
    private static NETDLL INSTANCE = null;
    // The callbacks handed to the library are kept here, or a garbage collection frees them.
    private static CallBackHypothesizedFunc hypothesizedCallBack = null;
    private static CallBackRecognizedFunc recognizedCallBack = null;
    /**
     * Charset forced onto JNA through jna.encoding, but only when the mapped system encoding
     * differs from it.
     */
    static private String JNA_CODENAME = "shift_jis";
    private static HashMap<String, String> encodeMap;


    public static final boolean GRAMMAR = true;
    public static final boolean DICTATION = false;

    public static final boolean SINGLE = true;
    public static final boolean MULTIPLE = false;

    /**
     * Rebuilds the shared static map on each construction. Keys are Java charset names and values
     * are the names passed to SetLogEncode. For example, "MS932" maps to "shift_jis" and
     * "UTF-16BE" maps to "unicodeFFFE"; a name not in the map is passed through unchanged by the
     * constructor.
     */
    private void MapInit(String def){
        encodeMap = new HashMap<String, String>();
        encodeMap.put("EUC_JP", "EUC-JP");
        encodeMap.put("EUC-JP", "EUC-JP");
        encodeMap.put("SJIS", "shift_jis");
        encodeMap.put("Shift_JIS", "shift_jis");
        encodeMap.put("MS932", "shift_jis");
        encodeMap.put("windows-31j", "shift_jis");
        encodeMap.put("EUC_JP_LINUX", "EUC-JP");
        encodeMap.put("x-euc-jp-linux", "EUC-JP");
        encodeMap.put("EUC_JP_Solaris", "EUC-JP");
        encodeMap.put("x-eucJP-Open", "EUC-JP");
        encodeMap.put("UTF8", "utf-8");
        encodeMap.put("UTF-8", "utf-8");
        encodeMap.put("UTF-16", "utf-16");
        encodeMap.put("UnicodeBigUnmarked", "unicodeFFFE");
        encodeMap.put("UTF-16BE", "unicodeFFFE");
        encodeMap.put("UnicodeLittleUnmarked", "utf-16");
        encodeMap.put("UTF-16LE", "utf-16");
        encodeMap.put("UnicodeBig", "unicodeFFFE");
        encodeMap.put("UnicodeLittle", "utf-16");
    }


    //インターフェイスマッピング
    interface NETDLL extends Library {
        /**
         * JNA binds each method of this interface to the native export of the same name, and
         * converts String arguments and results using the jna.encoding charset.
         */
        void SetLogEncode(String encode, String path);

        void SetLogName(String fileName);

        void SetGrammarName(String fileName);

        void SetLogSwitch(boolean logSw);

        void CloseEngine();

        int OpenEngine(boolean mode);

        int SetDictationType(boolean mode);

        int SetInputDefaultAudio();

        int SetInputWavFile(String fileName);

        int StartAsyncRecognized(boolean mode);

        int StartRecognized(int timeOut);

        int StopAsyncRecognized();

        String GetSpeechRecognized();

        String GetSpeechHypothesized();

        void SetHypothesizedCallBackFunc(CallBackHypothesizedFunc CallbackFunc);
        void SetRecognizedCallbackFunc(CallBackRecognizedFunc CallbackFunc);
    }

    public WinSpeech(String libPath)throws IllegalArgumentException,UnsatisfiedLinkError {
        String systemEncod = System.getProperty("file.encoding");
        MapInit(systemEncod);

        // Example: with file.encoding "UTF-8", csEncode becomes "utf-8", which differs from
        // "shift_jis", so jna.encoding is set. With "MS932", csEncode is already "shift_jis" and
        // the property is left untouched.
        String csEncode = encodeMap.get(systemEncod);
        if ( csEncode == null ) csEncode = systemEncod;
        if ( ! csEncode.equals(JNA_CODENAME))
            System.setProperty("jna.encoding",JNA_CODENAME);

        // A path that is only a filesystem root, such as "C:\", equals its own getRoot() and is
        // rejected. A relative path has a null root and passes this check.
        String currentPath = new File(libPath).getPath();
        Path driveName = FileSystems.getDefault().getPath(currentPath).getRoot();
        if (driveName != null && currentPath.equals(driveName.toString())){
            throw new IllegalArgumentException("指定パスにドライブ名は指定できません:"+libPath);
        }

        if ( ! new File(libPath).exists() ){
            throw new IllegalArgumentException("指定パスにDLLが存在しません:"+libPath);
        }

        // Registers libPath as a search directory for this library name, so Native.load looks
        // there first. If the DLL cannot be loaded, Native.load throws UnsatisfiedLinkError.
        NativeLibrary.addSearchPath(DLLNAME, libPath);
        // Overwrites any library loaded by an earlier construction, for all instances.
        INSTANCE = Native.load(DLLNAME, NETDLL.class);
        INSTANCE.SetLogEncode(csEncode, currentPath);
    }

    public WinSpeech()throws IllegalArgumentException,UnsatisfiedLinkError {
        // The absolute form of "." is the working directory plus "."; taking its parent gives the
        // working directory itself.
        String path = new File(".").getAbsoluteFile().getParent();
        // The inner object does all the loading. Its effect lasts only through the static
        // INSTANCE, which this object also uses.
        new WinSpeech(path);
    }
    //ログファイル名
    public void SetLogName(String fileName){
        // Null or empty names are reported on stderr and never reach the library. SetGrammarName
        // below uses the same rule.
        if ( fileName == null || fileName.equals("") ){
            System.err.println("SetLogName error");
            return;
        }
        INSTANCE.SetLogName(fileName);
    }
    //文法ファイル名
    public void SetGrammarName(String fileName){
        if ( fileName == null || fileName.equals("") ){
            System.err.println("SetGrammarName error");
            return;
        }
        INSTANCE.SetGrammarName(fileName);
    }
    //ログ出力設定
    public void SetLogSwitch(boolean logSw){
        INSTANCE.SetLogSwitch(logSw);
    }
    //認識エンジンクローズ
    public void CloseEngine(){
        INSTANCE.CloseEngine();
    }
    /**
     * 認識エンジンオープン
     * @param mode
     *     GRAMMAR 文法、 DICTATION ディクテーション（規定値）
     * @return error num
     */
    public int OpenEngine(boolean mode){
        // A nonzero native code is printed and returned as-is, and zero is returned on success.
        // The other int-returning wrappers follow the same pattern.
        int ret = INSTANCE.OpenEngine(mode);
        if ( ret != 0 ){
            System.err.println("OpenEngine error:"+ret);
            return ret;
        }
        return 0;
    }
    public int OpenEngine(){
        // DICTATION is false, so the engine opens in dictation mode by default.
        return OpenEngine(DICTATION);
    }

    /**
     * 認識動作モードを指定する。
     * @param mode
     *      GRAMMAR 文法に基づく認識、 DICTATION ディクテーション
     * @return error num
     */
    public int SetDictationType(boolean mode){
        int ret = INSTANCE.SetDictationType(mode);
        if ( ret != 0 ){
            System.err.println("SetDictationType error:"+ret);
            return ret;
        }
        return 0;
    }

    /**
     * 既定の音声入力機器を使用
     * @return error num
     */
    public int SetInputDefaultAudio(){
        int ret = INSTANCE.SetInputDefaultAudio();
        if ( ret != 0 ){
            System.err.println("SetInputDefaultAudio error:"+ret);
            return ret;
        }
        return 0;
    }

    /**
     * 入力機器にWAVEファイルを指定する
     * @param fileName WAVEファイル名
     * @return error num
     */
    public int SetInputWavFile(String fileName){
        int ret = INSTANCE.SetInputWavFile(fileName);
        if ( ret != 0 ){
            System.err.println("SetInputWavFile error:"+ret);
            return ret;
        }
        return 0;
    }

    /**
     * 非同期の音声認識
     * 音声認識の開始／停止の制御は、
     *  WinSpeech#StartAsyncRecognizedメソッドと
     *  WinSpeech#StopAsyncRecognizedメソッドの呼び出しを利用して開発者が行う。
     * @param single
     *      SINGLE：単発
     *      MULTIPLE：複数
     * @return error num
     */
    public int StartAsyncRecognized(boolean single){
        // SINGLE is true and MULTIPLE is false, and the boolean is passed straight to the native
        // call.
        int ret = INSTANCE.StartAsyncRecognized(single);
        if ( ret != 0 ){
            System.err.println("StartAsyncRecognized error:"+ret);
            return ret;
        }
        return 0;
    }

    /**
     * 同期の音声認識
     * 同期的に音声認識を実行する。
     * @param milSecTimeOut タイムアウト(ミリ秒)
     * @return error num
     */
    public int StartRecognized(int milSecTimeOut){
        int ret = INSTANCE.StartRecognized(milSecTimeOut);
        if ( ret != 0 ){
            System.err.println("StartRecognized error:"+ret);
            return ret;
        }
        return 0;
    }

    /**
     * 音声認識の停止
     * @return error num
     */
    public int StopAsyncRecognized(){
        int ret = INSTANCE.StopAsyncRecognized();
        if ( ret != 0 ){
            System.err.println("StopAsyncRecognized error:"+ret);
            return ret;
        }
        return 0;
    }
    //認識結果の取得
    public String GetSpeechRecognized(){
        // JNA decodes the returned native string with the jna.encoding charset chosen in the
        // constructor.
        return INSTANCE.GetSpeechRecognized();
    }
    //仮説結果の取得
    public String GetSpeechHypothesized(){
        return INSTANCE.GetSpeechHypothesized();
    }

    /**
     * 仮説イベントのコールバック関数設定
     * @param obj 対象オブジェクト
     * @param func メソッド名(実引数: String, float)
     */
    public void SetHypothesizedCallBackFunc(Object obj, String func) {
        // A null obj throws NullPointerException here. getMethod finds only public methods whose
        // parameters are exactly (String, primitive float).
        Class clazz = obj.getClass();
        try {
            final Method m = clazz.getMethod(func, String.class, float.class);
            //interfaceの無名クラス生成
            INSTANCE.SetHypothesizedCallBackFunc(hypothesizedCallBack = new CallBackHypothesizedFunc() {
                @Override
                public void invoke(PointerByReference data, FloatByReference confi) {
                    // Native code passes a pointer to a pointer, and getString(0L) reads from the
                    // inner pointer up to the terminating zero byte.
                    Pointer p0 = data.getValue();
                    float conf = confi.getValue();
                    String buffer = p0.getString(0L);
                    try {
                        if (m != null)
                            m.invoke(obj, buffer, conf);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // Errors from the target method are printed here rather than thrown back
                        // into the native caller.
                        e.printStackTrace();
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            // If no matching method exists, nothing is registered and any earlier callback stays
            // in effect.
            e.printStackTrace();
        }
    }

    /**
     * This signature must match what the native library calls back with: a string pointer and a
     * confidence value.
     */
    private interface CallBackHypothesizedFunc  extends Callback {
        void invoke(PointerByReference data, FloatByReference confi);
    }

    /**
     * 認識結果のコールバック関数設定
     * @param obj 対象オブジェクト
     * @param func メソッド名(実引数: String)
     */
    public void SetCallbackRecognizedFunc(Object obj, String func) {
        Class clazz = obj.getClass();
        try {
            // The target method must be public and take exactly one String parameter.
            final Method m = clazz.getMethod(func, String.class);
            INSTANCE.SetRecognizedCallbackFunc(recognizedCallBack = new CallBackRecognizedFunc() {
                @Override
                public void invoke(PointerByReference data, IntByReference size) {
                    Pointer p0 = data.getValue();
                    // The size argument is not read, so the text extends to the first zero byte.
                    String buffer = p0.getString(0L);
                    try {
                        if (m != null)
                            m.invoke(obj, buffer);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            // If lookup fails, no new callback replaces the one already registered.
            e.printStackTrace();
        }
    }

    /**
     * The second argument is a size passed by reference, which the wrapper above ignores.
     */
    private interface CallBackRecognizedFunc  extends Callback {
        void invoke(PointerByReference data, IntByReference size);
    }
}
