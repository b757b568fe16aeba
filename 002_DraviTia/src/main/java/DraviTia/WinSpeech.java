/*
 * Wraps a native speech-recognition DLL through JNA so Java callers can open an engine, choose
 * microphone or wav input, run synchronous or asynchronous recognition and receive the recognized
 * text. A constructor must run first: it works out the Windows text encoding, checks the DLL
 * folder, loads the library into a static handle and passes the encoding to the DLL for its log.
 * Every later method forwards to that shared handle, so all instances drive the same native
 * engine. The int-returning wrappers print any nonzero code to stderr and hand it back unchanged.
 * Text reaches Java either by polling the getters or through callbacks that reflectively call a
 * public method on a caller-supplied object.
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

/**
 *	Win音声認識クラス
 */
public class WinSpeech {
	private static final String DLLNAME = "SystemSpeechNET.dll";
	/**
	 * Static and shared by all instances; it stays null until a constructor loads the DLL, so
	 * calling any wrapper before that throws NullPointerException.
	 */
	private static NETDLL INSTANCE = null;
	// The callbacks handed to the DLL are kept here, or a garbage collection frees them.
	private static CallBackHypothesizedFunc hypothesizedCallBack = null;
	private static CallBackRecognizedFunc recognizedCallBack = null;
	/**
	 * Charset name compared with the mapped system encoding; when the two differ, this value is
	 * written to the jna.encoding property.
	 */
	private static String JNA_CODENAME = "shift_jis";
	
	// Windowsのエンコード情報
	private static HashMap<String,String> encodeMap;

	// Windowsエンコード 文字コードテーブル 登録
	private void MapInit(String def){
		// Keys are Java charset names as file.encoding may report them, and values are the names
		// handed to the DLL; for example MS932 and windows-31j both map to shift_jis, and UTF-16BE
		// maps to unicodeFFFE.
		encodeMap = new HashMap<String,String>();
		// EUC-JP系を登録
		encodeMap.put("EUC_JP"			,"EUC-JP");
		encodeMap.put("EUC-JP"			,"EUC-JP");
		// SJIS系を登録
		encodeMap.put("SJIS"			,"shift_jis");
		encodeMap.put("Shift_JIS"		,"shift_jis");
		encodeMap.put("MS932"			,"shift_jis");
		encodeMap.put("windows-31j"		,"shift_jis");
		// EUC-JP系のサブセットを登録
		encodeMap.put("EUC_JP_LINUX"	,"EUC-JP");
		encodeMap.put("x-euc-jp-linux"	,"EUC-JP");
		encodeMap.put("EUC_JP_Solaris"	,"EUC-JP");
		encodeMap.put("x-eucJP-Open"	,"EUC-JP");
		// UTF8系を登録
		encodeMap.put("UTF8"			,"utf-8");
		encodeMap.put("UTF-8"			,"utf-8");
		// UTF16系を登録
		encodeMap.put("UTF-16"			,"utf-16");
		encodeMap.put("UnicodeBigUnmarked"		,"unicodeFFFE");
		encodeMap.put("UTF-16BE"				,"unicodeFFFE");
		encodeMap.put("UnicodeLittleUnmarked"	,"utf-16");
		encodeMap.put("UTF-16LE"				,"utf-16");
		encodeMap.put("UnicodeBig"				,"unicodeFFFE");
		encodeMap.put("UnicodeLittle"			,"utf-16");
	}
	
	/**
	 * コンストラクタ（引数あり）
	 * 
	 * @param libPath DLL格納フォルダ
	 * @throws IllegalArgumentException　ディレクトリ指定のエラー
	 * @throws UnsatisfiedLinkError その他のエラー
	 */
	public WinSpeech(String libPath) throws IllegalArgumentException, UnsatisfiedLinkError {
		//Windowsのデフォルトエンコードのエンコード名を取得
		String systemEncod = System.getProperty("file.encoding");
		// Windowsエンコード 文字コードテーブル 登録
		MapInit(systemEncod);
		// デフォルトエンコード名の変換
		String csEncode = encodeMap.get(systemEncod);
		// Names absent from the table pass through unchanged, so Cp1252 stays Cp1252; the next
		// check then sets jna.encoding to shift_jis for any result other than shift_jis, so UTF-8
		// (mapped to utf-8) triggers it while MS932 does not.
		if(csEncode == null)
			csEncode = systemEncod;
		
		// JNAのエンコード変換
		if(!csEncode.equals(JNA_CODENAME))
			System.setProperty("jna.encoding", JNA_CODENAME);
		
	    // 指定パスを正規化する
	    String currentPath = new File(libPath).getPath();
	    // ドライブ名のみの指定はエラーとする
	    Path driveName = FileSystems.getDefault().getPath(currentPath).getRoot();
	    // Rejects a path that is only a drive root: for C:\ the root is also C:\, so the strings
	    // match and it throws, while C:\lib has root C:\ and passes.
	    if ( driveName != null && currentPath.equals(driveName.toString()) ) {
	        throw new IllegalArgumentException("指定パスにドライブ名は指定できません:" + libPath);
	    }    
	    
	    // DLLが格納されているディレクトリ存在チェック
	    if (new File(libPath).exists()) { 
			// 指定ディレクトリをDLLのディレクトリに登録
			NativeLibrary.addSearchPath(DLLNAME, libPath);
			// インターフェースのインスタンスを作成するためにロード
			INSTANCE = Native.load(DLLNAME, NETDLL.class);
			
			// Windowsのデフォルトエンコードをログ保存時に使用するために情報を渡す
			INSTANCE.SetLogEncode(csEncode, currentPath);
	    } else {
	    	// Reached when libPath does not exist; nothing is loaded and INSTANCE keeps its
	    	// previous value.
	    	throw new IllegalArgumentException( "指定パスにDLLが存在しません:" + libPath);
	    }
	}

	/**
	 * コンストラクタ
	 * 
	 * DLL格納パスは現行フォルダを指定
	 * @throws IllegalArgumentException　ディレクトリ指定のエラー
	 * @throws UnsatisfiedLinkError その他のエラー
	 */
	public WinSpeech() throws IllegalArgumentException, UnsatisfiedLinkError {
		// 現行ディレクトリを取得
		String path = new File(".").getAbsoluteFile().getParent();
		
		// The nested constructor loads the DLL into the static INSTANCE, so this object is usable
		// even though the one created here is discarded. With working directory D:\app, new
		// File(".") made absolute is D:\app\., whose parent D:\app is passed on.
		new WinSpeech (path);
	}

	// DLLインターフェース（エントリーポイント）
    static interface NETDLL extends Library {
    	
    	/**
    	 * Windowsのデフォルトエンコードを渡す
    	 * （ログ保存時に使用）
    	 *
    	 * @param encoding エンコード文字列
    	 * @param libPath DLLパス
    	 */
		 void SetLogEncode (String encoding, String libPath);

		/**
		 * ログファイル名を設定する
		 * @param fileName ファイル名
		 */
		void SetLogName( String fileName );
		

	    /**
	     * 認識辞書文法の名前
	     * @param fileName 認識辞書文法の名前
	     */
	    void SetGrammarName( String fileName );
	    

	    /**
	     * メッセージの出力スイッチ
	     * @param logSw 出力スイッチ
	     * 
	     */
	    void SetLogSwitch( boolean logSw );
	    

	    /**
	     * 認識エンジンをクローズする
	     * 
	     */
	    void CloseEngine();
	    

		/**
		 * 認識エンジンをオープンする
		 * 
		 * @param speechType GRAMMARまたはDICTATION
		 * @return 0：正常
		 * 
		 */
	    int OpenEngine(boolean speechType);
	    

	    /**
	     * 音声認識の動作設定を行う
	     * @param speechType GRAMMARまたはDICTATION
	     * @return 0：正常
	     * 
	     */
	    int SetDictationType(boolean speechType);
	    

	    /**
	     * 音声認識の入力をデフォルトのマイクに設定する
	     * @return 0：正常
	     * 
	     */
	    int SetInputDefaultAudio();
	    

	    /**
	     * 音声認識の入力をwavファイルに設定する
	     * @param file wavファイルのフルパス
	     * @return 0：正常
	     * 
	     */
	    int SetInputWavFile(String file);
	    

	    /**
	     * 非同期モードで音声認識を実行する。
	     * @param recognizeType SINGLEまたはMULTIPLE
	     * @return 0：正常
	     * 
	     */
	    int StartAsyncRecognized(boolean recognizeType);
	    

	    /**
	     * 同期モードで音声認識を実行する。
	     * @param timeOut 待機タイムアウト
	     * @return 0：正常
	     * 
	     */
	    int StartRecognized(int timeOut);
	    

	    /**
	     * 音声認識を停止する。
	     * @return 0：正常
	     * 			
	     */
	    int StopAsyncRecognized();
	    

	    /**
	     * 音声認識結果
	     * @return 音声認識結果
	     * 
	     */
	    String GetSpeechRecognized();
	    

	    /**
	     * 音声認識仮説
	     * @return 音声認識仮説
	     * 
	     */
	    String GetSpeechHypothesized();
	    
	    /**
	     * コールバック関数（GetSpeechHypothesized）
	     * 
	     */
	    void SetHypothesizedCallBackFunc(CallBackHypothesizedFunc hypo);
	    
	    /**
	     * コールバック関数（GetSpeechRecognized）
	     * 
	     */
	    void SetRecognizedCallbackFunc(CallBackRecognizedFunc reco);
    }
    
    /**
     * コールバック関数（GetSpeechHypothesizedの結果）
     * 
     */
    private interface CallBackHypothesizedFunc extends Callback {
    	/**
    	 * 
    	 * @param data 戻り値
    	 * @param confidence 信頼度
    	 */
    	void invoke(PointerByReference data, FloatByReference confidence );
    }
    
    /**
     * コールバック関数（GetSpeechRecognizedの結果）
     * 
     */
    private interface CallBackRecognizedFunc extends Callback {
    	/**
    	 * 
    	 * @param data 戻り値
    	 * @param size data戻り値文字サイズ
    	 */
    	void invoke(PointerByReference data, IntByReference size );
    }
    
	/**
	 * 音声ログファイル名(絶対パスで指定)
	 * @param fileName 音声ログファイル名(絶対パスで指定)
	 */
    public void SetLogName( String fileName ){
    	// Null or empty names are only reported on stderr and never reach the DLL.
    	if(fileName == null || fileName.equals("") ) {
    		System.err.println("SetLogName error");
    	} else {
    		INSTANCE.SetLogName( fileName );
    	}
    	
    }
    
    /**
     * 認識辞書文法の名前
     * @param fileName 認識辞書文法
     */
    public void SetGrammarName( String fileName ){
    	// Same guard as SetLogName: null or empty grammar names are only reported and are not
    	// forwarded.
    	if(fileName == null || fileName.equals("") ) {
    		System.err.println("SetGrammarName error");
    	} else {
    		INSTANCE.SetGrammarName( fileName );
    	}
    	
    }
    
    
    /**
     * メッセージの出力スイッチ
     * @param logSw 出力スイッチ
     * 
     */
    public void SetLogSwitch( boolean logSw ){
    	// Forwards directly; the native call returns nothing, so no error can be reported here.
    	INSTANCE.SetLogSwitch( logSw );
    }
    

    /**
     * 認識エンジンをクローズする
     * 
     */
    public void CloseEngine() {
    	// Also a plain pass-through with no status returned.
    	INSTANCE.CloseEngine();
    }
    /**
	 * 認識エンジンの音声認識種別
	 * 
	 * 
	 */
	public static final boolean GRAMMAR = true;
	/**
	 * GRAMMAR is true and DICTATION is false; these booleans are what the native OpenEngine and
	 * SetDictationType receive.
	 */
	public static final boolean DICTATION = !GRAMMAR;

	/**
	 * 認識エンジンをオープンする
	 * 
	 * @param speechType GRAMMARまたはDICTATION
	 * @return 0：正常
	 *         0以外：エラー
	 * 
	 */
	public int OpenEngine(boolean speechType) {
		// Both branches return the native code unchanged, and only nonzero codes are also printed;
		// the wrappers below follow the same pattern.
		int ret = INSTANCE.OpenEngine(speechType);
  		if(ret != 0){
  			System.err.println("OpenEngine error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
	}

	/**
	 * 認識エンジンをDICTATIONでオープンする
	 * 
	 * 
	 * @return 0：正常
	 *         0以外：エラー
	 * 
	 */
	public int OpenEngine() {
		// Passes false, because DICTATION is defined as !GRAMMAR.
		return OpenEngine(DICTATION);
	}

	/**
     * 音声認識の動作種別
     * 
     */
	public static final boolean SINGLE = true;
	/**
	 * SINGLE is true and MULTIPLE is false; they are passed unchanged to StartAsyncRecognized.
	 */
	public static final boolean MULTIPLE = !SINGLE;
	/**
	 * 音声認識の動作設定を行う
	 *
	 * @param speechType GRAMMARまたはDICTATION
	 * @return 0：正常
	 */
	public int SetDictationType( boolean speechType ) {
  		
		int ret = INSTANCE.SetDictationType( speechType );
	
  		if(ret != 0){
  			System.err.println("SetDictationType error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
	}
    

    /**
     * 音声認識の入力をデフォルトのマイクに設定する
     * @return 0：正常
     * 
     */
	public int SetInputDefaultAudio(){
  		int ret = INSTANCE.SetInputDefaultAudio();
	
  		if(ret != 0){
  			System.err.println("SetInputDefaultAudio error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
    }
    
    
    /**
     * 音声認識の入力をwavファイルに設定する
     * @param file wavファイルのフルパス
     * @return 0：正常
     * 
     */
	public int SetInputWavFile( String file ){
  		// Unlike SetLogName, the path goes to the DLL without a null or empty check.
  		int ret = INSTANCE.SetInputWavFile( file );
  		if(ret != 0){
  			System.err.println("SetInputWavFile error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
	
    }
    
    
    /**
     * 非同期モードで音声認識を実行する。
     * @param recognizeType SINGLEまたはMULTIPLE
     * @return 0：正常
     * 
     */
	public int StartAsyncRecognized( boolean recognizeType ) {
  		int ret = INSTANCE.StartAsyncRecognized( recognizeType );
	
  		if(ret != 0){
  			System.err.println("StartAsyncRecognized error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
    }
    
    
    /**
     * 同期モードで音声認識を実行する。
     * @param timeOut 待機タイムアウト
     * @return 0：正常
     * 
     */
	public int StartRecognized( int timeOut ) {
  		// The timeout is forwarded exactly as given, with no range check on the Java side.
  		int ret = INSTANCE.StartRecognized( timeOut );
		
  		if(ret != 0){
  			System.err.println("StartRecognized error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
    }
    
    
    /**
     * 音声認識を停止する。
     * @return 0：正常
     * 			
     */
	public int StopAsyncRecognized() {
  		int ret = INSTANCE.StopAsyncRecognized();
		
  		if(ret != 0){
  			System.err.println("StopAsyncRecognized error:" + ret);
  			return ret;
  		} else {
  			return 0;
  		}
    }
    
    
    /**
     * 音声認識結果
     * @return 音声認識結果
     * 
     */
	public String GetSpeechRecognized() {
  		// JNA converts the returned native string into a Java String, and a native NULL pointer
  		// becomes null.
  		return INSTANCE.GetSpeechRecognized();
    }
    
    
    /**
     * 音声認識仮説
     * @return 音声認識仮説
     * 
     */
	public String GetSpeechHypothesized() {
  		return INSTANCE.GetSpeechHypothesized();
    }
    
	/**
	 * 音声認識仮説コールバック関数
	 * 　認識途中で返ってくる音声認識結果を返す
	 * @param obj クラスインスタンス
	 * @param func 呼び出すpublicメソッド名。(String recoStr, float confidence)を引数に持つこと
	 */
	public void SetHypothesizedCallBackFunc(Object obj, String func ) {
		Class<?> c = obj.getClass();

		try {
			// getMethod finds only public methods, including inherited ones, and needs the exact
			// parameter types String and primitive float, so a method taking Float is not found.
			final Method callbackMethod = c.getMethod(func,String.class,float.class);
			// The assignment inside the argument stores the callback in the static field before
			// the DLL receives it; a later call replaces both the field and the native
			// registration.
			INSTANCE.SetHypothesizedCallBackFunc(hypothesizedCallBack = new CallBackHypothesizedFunc() {
				public void invoke(PointerByReference data, FloatByReference confidence ){
					// The native side passes the text as a pointer held by reference, and the
					// confidence as a float held by reference.
					Pointer p = data.getValue();
					float conf = confidence.getValue();
					// Reads a NUL-terminated string starting at offset 0 of the native buffer.
					String buffer = p.getString(0);
					try {
						// Exceptions thrown by the target method arrive wrapped in
						// InvocationTargetException and are only printed, so they never propagate
						// back into the native caller.
						if(callbackMethod != null)
							callbackMethod.invoke(obj,buffer,conf);
					} catch (IllegalAccessException | InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (NoSuchMethodException e) {
			// When no matching method exists, nothing is registered with the DLL and any earlier
			// callback stays in place.
			e.printStackTrace();
		}
    }
    
	/**
	 * 音声認識結果コールバック関数
	 * 　確定した音声認識結果を返す
	 * @param obj クラスインスタンス
	 * @param func 呼び出すpublicメソッド名。(String recoStr)を引数に持つこと
	 */
	public void SetCallbackRecognizedFunc(Object obj, String func ) {
		Class<?> c = obj.getClass();

		try {
			// The target must be public and take exactly one String parameter.
			final Method callbackMethod = c.getMethod(func,String.class);
			INSTANCE.SetRecognizedCallbackFunc(recognizedCallBack = new CallBackRecognizedFunc() {
				public void invoke(PointerByReference data, IntByReference size ){
					Pointer p = data.getValue();
					// Text is read up to the first NUL byte from the start of the native buffer.
					String buffer = p.getString(0);
					try {
						if(callbackMethod != null)
							callbackMethod.invoke(obj,buffer);
					} catch (IllegalAccessException | InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (NoSuchMethodException e) {
			// A missing method leaves the previous recognized-text callback registered.
			e.printStackTrace();
		}
    }
}
