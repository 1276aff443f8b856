/*
 * Base class for the admin pages. It holds the form-field and session-attribute names they share,
 * one static instance of each page they hand requests to, and the ServletConfig used for logging.
 * Pages forward to one another by calling service on these shared instances; for example, Menu
 * sends a visitor without a user to login and ServicePage sends results to the success or error
 * page. init stores the config that log and getServletConfig read.
 */
package jp.co.bravabex.glass.admin;

import jp.co.bravabex.glass.servlet.Servlet;
import jp.co.bravabex.glass.servlet.ServletConfig;
import jp.co.bravabex.glass.servlet.ServletException;

/**
 * 管理ページ
 */
public abstract
class Page implements Servlet {

    //セッション属性
    protected static final String SS_MACADDRESS = Page.class.getName()+"#macAddress";

    //遷移先/ボタン識別
    protected static final String FM_INDEX = "index";
    /**
     * A form tells which submit was pressed by button name, because the browser sends only the
     * clicked button's name. ServicePage tests button0 before button1.
     */
    protected static final String FM_BUTTON0 = "button0";
    protected static final String FM_BUTTON1 = "button1";
    protected static final String FM_BUTTON2 = "button2";
    protected static final String FM_BUTTON3 = "button3";
    protected static final String FM_BUTTON4 = "button4";
    protected static final String FM_BUTTON5 = "button5";
    protected static final String FM_BUTTON6 = "button6";
    protected static final String FM_BUTTON7 = "button7";
    protected static final String FM_BUTTON8 = "button8";
    protected static final String FM_BUTTON9 = "button9";
    /**
     * Names the page to return to. ServicePage puts it in a hidden field, and SuccessPage uses it
     * as the action of its OK form.
     */
    protected static final String FM_BACKTO = "backTo";
    //メッセージ,名称
    protected static final String FM_MESSAGE = "message";
    protected static final String FM_ERROR_MESSAGE = "errorMessage";
    protected static final String FM_ERROR_BACKTO = "errorBackto";
    protected static final String FM_NAME = "name";
    protected static final String FM_FIRST = "first";
    //ログイン情報
    protected static final String FM_LOGIN_USER = "loginUser";
    /**
     * Used both as the password input's name and in Login's focus script.
     */
    protected static final String FM_LOGIN_PWD = "loginPwd";
    //パスワード
    protected static final String FM_PASSWORD = "password";
    //クライアント
    protected static final String FM_MACADDRESS = "macAddress";
    
    //ログイン
    protected static final Login login = new Login();
    //正常完了
    protected static final SuccessPage successPage = new SuccessPage();
    //異常完了
    protected static final ErrorPage errorPage = new ErrorPage();
    //警告完了
    protected static final WarningPage warningPage = new WarningPage();
    //ページタイムアウト
    protected static final TimeoutPage timeoutPage = new TimeoutPage();
    //ユーザメニューページ
    protected static final UserPage userPage = new UserPage();
    //ユーザ詳細ページ
    protected static final UserDetailPage userDetailPage = new UserDetailPage();
    //印刷ログ検索ページ
    protected static final ArchivePage archivePage = new ArchivePage();
    //印刷ログ検索リストページ
    protected static final ArchiveListPage archiveListPage = new ArchiveListPage();

    //サーブレット情報
    private ServletConfig servletConfig = null;

    /**
     * 構築
     */
    protected Page() {
    }

    /**
     * 初期化
     * @param servletConfig サーブレット設定
     * @exception ServletException サーブレット例外が発生した場合
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        // log and getServletConfig read this config; it stays null until init is called.
        this.servletConfig = servletConfig;
    }

    /**
     * ログ出力
     * @param msg メッセージ
     */
    protected void log(String msg) {
        // While no config is set, messages are dropped instead of failing, for example on an
        // instance that init was never called for.
        if (servletConfig!=null) {
            servletConfig.log(msg);
        }
    }

    /**
     * HTMLエスケープ（nullはそのまま返す）
     * @param value 文字列
     * @return エスケープ後の文字列
     */
    protected static String escapeHtml(String value) {
        // A null input comes back as null, not as an empty string.
        if (value==null) {
            return null;
        }
        // The 16 extra chars give room for a few entity expansions before the builder has to grow.
        StringBuilder buf = new StringBuilder(value.length()+16);
        for (int i=0; i<value.length(); i++) {
            char c = value.charAt(i);
            // The five characters replaced are the ones that can end a text node or a quoted
            // attribute; for example, O'Neil & Co becomes O&#39;Neil &amp; Co. The pages quote
            // attributes with single quotes, so ' must be covered.
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            case '\'': buf.append("&#39;"); break;
            default: buf.append(c); break;
            }
        }
        return buf.toString();
    }

    /**
     * 破棄
     */
    public void destroy() {
    }

    /**
     * Returns null before init.
     */
    public ServletConfig getServletConfig() {
        return servletConfig;
    }
}
