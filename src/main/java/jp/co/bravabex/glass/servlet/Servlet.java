package jp.co.bravabex.glass.servlet;

import java.io.IOException;

import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;

/**
 * 各プロトコルに依存しない一般的なサーブレットのインタフェースです。<br>
 * <br>
 * このインタフェースはサーブレットを実装するためのものです。<br>
 * init、service、destroy、getServletConfig の各メソッドを実装しなければいけません。<br>
 * 
 */
public interface Servlet {
	/**
	 * サーブレットを作成・初期化します。<br>
	 * <br>
	 * サーブレットはこのメソッドを呼び出すことで初期化されます。<br>
	 * 
	 * @param config サーブレット設定
	 * @exception ServletException 初期化に失敗した場合
	 */
	public void init(ServletConfig config) throws ServletException;
	
	/**
	 * クライアントに応答します。<br>
	 * <br>
	 * このメソッドでは、サーブレットは req からのリクエストを実行して、res にレスポ<br>
	 * ンスデータを入力します。<br>
	 * 
	 * @param req サーブレットリクエストオブジェクト
	 * @param res サーブレットレスポンスオブジェクト
	 * @exception ServletException サーブレットの入出力中でリクエストできない場合
	 * @exception IOException サーブレットの入出力中でエラーが発生した場合
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
	
	/**
	 * サーブレットを終了します。<br>
	 */
	public void destroy();
	
	/**
	 * このサーブレットのサーブレット設定を返します。<br>
	 * 
	 * @return このサーブレットの設定
	 */
	public ServletConfig getServletConfig();
}
