/*
 * Loads classes from .class files under one directory. findClass turns a dotted class name into a
 * file path under that directory, reads the file into a byte array and defines the class, using
 * the configured ProtectionDomain when one was given. isServlet then checks whether a loaded
 * class, or any of its superclasses, directly implements the Servlet interface. The permission
 * level is only stored and handed back.
 */
package jp.co.bravabex.glass.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.ProtectionDomain;

/**
 * サーブレットのクラスをロードします。<br>
 * 指定されたディレクトリ下のクラスファイルを読み込んでクラスを定義します。<br>
 * <br>
 * ProtectionDomain を設定した場合は、ロードするクラスにその ProtectionDomain を<br>
 * 与えます。設定しない場合は、デフォルトの ProtectionDomain で定義します。<br>
 * 
 */
public class ServletClassLoader extends ClassLoader {
	/**
	 * Always ends with File.separator after construction, so findClass can append the relative
	 * path directly.
	 */
	private String dir = null;
	// アクセス許可レベル
	private int permLevel = -1;
	// ProtectionDomain
	private ProtectionDomain protectionDomain = null;
	
	/**
	 * コンストラクタです。<br>
	 * 
	 * @param dir ロードするクラスのディレクトリ
	 */
	public ServletClassLoader(String dir) {
		// -1 and null mean no permission level and the default protection domain.
		this(dir, -1, null);
	}
	
	/**
	 * コンストラクタです。<br>
	 * 
	 * @param dir ロードするクラスのディレクトリ
	 * @param permLevel アクセス許可レベル
	 * @param protectionDomain ロードするクラスに与えるアクセス権限
	 */
	public ServletClassLoader(String dir, int permLevel, ProtectionDomain protectionDomain) {
		this.dir = dir;
		// 末尾に区切り文字がなければ追加
		if(this.dir.endsWith(File.separator) == false) {
			this.dir = this.dir+File.separator;
		}
		this.permLevel = permLevel;
		this.protectionDomain = protectionDomain;
	}

	/**
	 * アクセス許可レベルを返します。<br>
	 * 
	 * @return アクセス許可レベル
	 */
	public int getPermissionLevel() {
		return permLevel;
	}
	
	/**
	 * ロードします。<br>
	 * 
	 * @param clsName ロードするクラスの名前
	 * @return ロードしたクラスの Class オブジェクト
	 * @exception ClassNotFoundException ロードできなかった場合
	 * @exception ClassFormatError クラス形式が不正であった場合
	 */
	@Override
	public final Class findClass(String clsName) throws ClassNotFoundException, ClassFormatError {
		// For example, dir "/srv/classes/" and name "a.b.C" give "/srv/classes/a/b/C.class" where
		// the separator is '/'.
		String clsFileName = dir+clsName.replace('.', File.separatorChar)+".class";
		byte[] data = null;
		Class cls = null;
		
		try {
			data = this.loadClassData(clsFileName);
		} catch(Throwable e) {
			// Any read failure, including a missing file, becomes ClassNotFoundException, the
			// signal a ClassLoader gives when a class cannot be found.
			throw new ClassNotFoundException(clsName);
		}
		
		if(protectionDomain == null) {
			cls = defineClass(clsName, data, 0, data.length);
		} else {
			cls = defineClass(clsName, data, 0, data.length, protectionDomain);
		}
		
		return cls;
	}
	
	/**
	 * ロードしたクラスがサーブレットのクラスかどうかを調べます。<br>
	 * <br>
	 * クラスまたはそのスーパークラスが Servlet インタフェースを実装しているかどうかで判断します。<br>
	 * 
	 * @param cls ロードしたクラス
	 * @return サーブレットのクラスかどうか
	 */
	public boolean isServlet(Class cls) {
		Class[] interfaces = cls.getInterfaces();
		
		for(int i = 0; i < interfaces.length; i++) {
			// The match is by name, so an interface with this name loaded by another loader also
			// counts. Only interfaces declared directly on each class in the superclass chain are
			// checked, not interfaces those interfaces extend.
			if(interfaces[i].getName().equals("jp.co.bravabex.glass.servlet.Servlet")) {
				return true;
			}
		}
		
		Class superCls = cls.getSuperclass();
		if(superCls != null) {
			return this.isServlet(superCls);
		}
		
		return false;
	}

	/**************************************************************************/
	// バイトデータの読み込み
	/**************************************************************************/
	private byte[] loadClassData(String fileName) throws IOException {
		File classFile = new File(fileName);
		
		if(classFile.exists() == false) {
			throw new FileNotFoundException();
		}
		
		byte[] data = new byte[(int)classFile.length()];
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(classFile));
		in.read(data, 0, data.length);
		in.close();
		
		return data;
	}
}
