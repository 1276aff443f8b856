/*
 * Lets an administrator register or remove the server as a Windows service and edit the JVM
 * options passed to it. service first requires a session holding a user whose isAdmin is true and
 * sends anyone else to the timeout page. It then dispatches on the submit button received: button0
 * registers, button1 unregisters, and no button shows the form. Registration saves any submitted
 * JVM options and calls store on the server context before it initializes the native installer
 * library and calls ServiceInstaller. The installer's result, or any throwable, decides between
 * the shared success and error pages.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.ServiceInstaller;

/**
 * サービス登録ページ
 */
public final
class ServicePage extends Page {

    //サービス名称
    private static final String SERVICE_NAME = "GlassPRN Server";
    /**
     * SERVICE_NAME and APP_NAME hold the same text but go to regist and unregist as separate
     * arguments, so each can change on its own.
     */
    private static final String APP_NAME = "GlassPRN Server";
    //JVM実行オプション
    private static final String JVM_OPTIONS = "jvmOptions";
    
    /**
     * 構築
     */
    protected ServicePage() {
    }

    /**
     * サービス
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     * @exception ServletException サーブレット例外が発生した場合
     */
    public final void service(HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException {

        // Sets the request charset before any parameter is read, so the JVM options text decodes
        // in the page's charset.
        request.setCharacterEncoding(Glass.CHARSET);
        HttpSession session = request.getSession(false);
        // A missing session goes to the timeout page rather than to the login form.
        if (session==null) {
            timeoutPage.service(request,response);
            return;
        }

        //ログイン情報
        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
        // Being logged in is not enough: a user without admin rights gets the timeout page too, so
        // registration and removal are reached only by an admin.
        if (loginUserInfo==null||!loginUserInfo.isAdmin()) {
            timeoutPage.service(request,response);
            return;
        }
       
        //ボタン処理
        if (request.getParameter(FM_BUTTON0)!=null) {
            //「登録」ボタン押下
            addService(request,response);
            // button0 is tested first, so a request carrying both button names registers.
            return;
        } else if (request.getParameter(FM_BUTTON1)!=null) {
            //「解除」ボタン押下
            removeService(request,response);
            return;
        } else {
            //初期表示
            printPage(request,response);
        }
    }

    /**
     * サービス追加
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     * @exception ServletException サーブレット例外が発生した場合
     */
    private void addService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // Throwable is caught rather than just Exception, so an Error thrown by any step also ends
        // on the error page.
        try {
            //設定情報
            GlassConfig config = request.getGlassConfig();
            ServerInfo serverInfo = config.getServerInfo();
            //サービスコンテキスト
            ServerContext serverContext = config.getServerContext();
            //パラメータ
            StringBuilder buf = new StringBuilder(256);
            // The service command line is the service executable in the lib directory, followed by
            // the trimmed JVM options when they were sent; for example, "<lib>/…Service.exe
            // -Xmx512m".
            buf.append(Glass.getLibDir());
            buf.append(File.separator);
            buf.append("GlassPRNService.exe");  //サービス実行ファイル
            //JVMオプション
            String jvmOptions = request.getParameter(JVM_OPTIONS);
            // A missing field leaves the saved options alone and the command line bare. An empty
            // field still counts as sent: an empty value is saved and the command line gains a
            // trailing space.
            if (jvmOptions!=null) {
                buf.append(" ");
                buf.append(jvmOptions.trim());
                // The untrimmed text is saved, while the command line gets the trimmed form. store
                // runs before registration, so the options stay saved even if regist then fails.
                serverInfo.setJVMOptions(jvmOptions);
                //サービスコンテキスト更新
                serverContext.store();
            }
            String executePath = buf.toString();
            // The jar path in the home directory is passed to regist alongside the command line.
            String jarFilePath = Glass.getHomeDir()+"\\GlassPRN.jar";
            //dll
            String libpath = Glass.getLibDir()+"\\installer.dll";
            // The native library is initialized on each request before a ServiceInstaller is made;
            // removeService repeats the same step.
            ServiceInstaller.initialize(libpath);
            //サービス登録
            ServiceInstaller si = new ServiceInstaller();
            // regist's boolean picks the result page. SuccessPage reads the FM_BACKTO hidden field
            // sent by this form to return here.
            if (si.regist(SERVICE_NAME, Label.SERVICE_DESC, executePath, APP_NAME, jarFilePath)) {
                //正常完了
                successPage.service(request,response);
            } else {
                //異常完了
                errorPage.service(request,response);
            }
        } catch (Throwable allerr) {
            // The stack trace goes to standard error, not through log, before the error page is
            // shown.
            allerr.printStackTrace();
            errorPage.service(request,response);
        }
    }

    /**
     * サービス解除
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     * @exception ServletException サーブレット例外が発生した場合
     */
    private void removeService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        try {
            //dll
            String libpath = Glass.getLibDir()+"\\installer.dll";
            ServiceInstaller.initialize(libpath);
            //サービス解除
            ServiceInstaller si = new ServiceInstaller();
            // Removal leaves the saved JVM options untouched; it needs only the two names.
            if (si.unregist(SERVICE_NAME, APP_NAME)) {
                //正常完了
                successPage.service(request,response);
            } else {
                //異常完了
                errorPage.service(request,response);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            errorPage.service(request,response);
        }
    }

    /**
     * 画面出力
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     */
    private void printPage(HttpServletRequest request, HttpServletResponse response )
        throws IOException {

        //設定情報
        GlassConfig config = request.getGlassConfig();
        // The saved JVM options prefill the text box, so the admin edits the current value.
        ServerInfo serverInfo = config.getServerInfo();

        // Buffered in memory so Content-Length can be set from the exact byte size.
        DataByteOutputStream out = new DataByteOutputStream(2000);
        out.setCharsetName(Glass.CHARSET);
        {
            out.printnwl("<!DOCTYPE html>");
            out.printnwl("<html>");
            out.printnwl("<head>");
            out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="+Glass.CHARSET+"'>");
            out.printnwl("<meta name='robots' content='noindex,nofollow'>");
            out.printnwl("<meta name='robots' content='noarchive'>");
            out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
            out.printnwl("<script language='JavaScript'>");
            out.printnwl("function confirmRemove() {");
            // confirm returns false on cancel, and an onClick that returns false stops the submit,
            // so button1 is not sent and nothing is removed.
            out.printnwl("  return confirm('"+Label.CONFIRM_UNREGISTER+"')");
            out.printnwl("}");
            out.printnwl("</script>");
            out.printnwl("</head>");
            out.printnwl("<body>");
            out.printnwl("<div class='container'>");
            // The form posts back to this class. The name is derived from the class, so the action
            // follows a rename.
            out.printnwl("<form method='POST' action='"+ServicePage.class.getSimpleName()+".class'>");
            // SuccessPage uses this hidden FM_BACKTO as its OK button's target, bringing the admin
            // back here after registration or removal.
            out.printnwl("<input type='hidden' name='"+FM_BACKTO+"' value='"+ServicePage.class.getSimpleName()+".class'>");
            out.printnwl("<table>");
            out.printnwl("<tr class='silver'>");
            out.printnwl("<td colspan='2'>");
            out.printnwl("<input type='submit' name='"+FM_BUTTON0+"' value='"+Label.REGISTER+"'>");
            out.printnwl("<input type='submit' name='"+FM_BUTTON1+"' value='"+Label.UNREGISTER+"' onClick='return confirmRemove()'>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("<tr><td colspan='2'></td></tr>");
            out.printnwl("<tr>");
            out.printnwl("<td colspan='2'>");
            out.printnwl("<img class='icon' src='images/service.gif'>"+Label.WIN_SERVICE);
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("<tr>");
            out.printnwl("<td width='120'>");
            out.print("<img class='icon' src='images/jvm.gif'>");
            out.printnwl(Label.JVM_OPTION);
            out.printnwl("</td>");
            out.printnwl("<td>");
            // The options are escaped because they sit inside a single-quoted attribute, where a
            // raw ' would end the value early.
            out.printnwl("<input type='text' size='80' name='"+JVM_OPTIONS+"' maxLength='256' value='"+escapeHtml(serverInfo.getJVMOptions())+"'>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("<tr>");
            out.printnwl("<td colspan='2'>");
            out.print("<img class='icon' src='images/comment.gif'>");
            out.printnwl("<font class='tips'>"+Label.WIN_SERVICE_TIPS1+"</font><br/>");
            out.print("<img class='icon' src='images/comment.gif'>");
            out.printnwl("<font class='tips'>"+Label.WIN_SERVICE_TIPS2+"</font>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("</table>");
            out.printnwl("</form>");
            out.printnwl("</div>");
            out.printnwl("</body>");
            out.printnwl("</html>");
        }
        // Flushed and closed before size() and toByteArray() are read.
        out.flush();
        out.close();
        
        response.setContentType("text/html; charset="+Glass.CHARSET);
        // The length is the buffered byte count, set before any body byte is sent.
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // All headers are set before the body is written.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(),0,out.size());
        bout.flush();
    }
}
