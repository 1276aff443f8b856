/*
 * Configures the admin tool server. It names the server "TOOL" and hands out a new ToolWorker as
 * the request handler. It keeps no settings of its own: port, backlog, timeout, log file name and
 * the SSL flag are all read from and written to the tool-specific fields of the ServerInfo
 * obtained from GlassConfig.
 */
package jp.co.bravabex.glass.admin;

import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.net.Workable;

public class ToolServerConfig extends GlassConfig {

    /**
     * Fetched once when the object is created; every accessor below goes through this reference.
     */
    private ServerInfo serverInfo = getServerInfo();

    public String getServerName() {
        return "TOOL";
    }

    public Workable getWorker() {
        return new ToolWorker();
    }

    public final void setPort(int port) {
        serverInfo.setToolPort(port);
    }

    public final int getPort() {
        return serverInfo.getToolPort();
    }

    public void setBacklog(int backlog) {
        serverInfo.setToolBacklog(backlog);
    }

    public int getBacklog() {
        return serverInfo.getToolBacklog();
    }

    public void setTimeout(int sec) {
        serverInfo.setToolTimeout(sec);
    }

    public final int getTimeout() {
        return serverInfo.getToolTimeout();
    }

    public final void setFileName(String filename) {
        serverInfo.setToolLogFileName(filename);
    }

    public final String getFileName() {
        return serverInfo.getToolLogFileName();
    }

    public boolean isOverSSL() {
        return serverInfo.isToolOverSSL();
    }
}
