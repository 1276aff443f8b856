/*
 * Loads the admin tool's display strings from an XML resource on the classpath into public static
 * fields, preferring a file suffixed with Glass.LANG_CODE and falling back to the unsuffixed one.
 * init must run before any field is read, since every field is null until then. It parses the
 * resource with DOM, collects each element child of the root into a name-to-text map, and then
 * copies that map's entries into the matching fields one by one. The two private helpers pull an
 * element's first text value and a named attribute, returning null instead of failing on missing
 * parts.
 */
package jp.co.bravabex.glass.admin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.bravabex.glass.Glass;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Label
{
    /**
     * Each field holds one display string keyed by the same name in the XML; it stays null if init
     * has not run, the resource could not be parsed, or the resource has no element with that
     * name.
     */
    public static String APPLY;
    public static String ADD;
    public static String EDIT;
    public static String REMOVE;
    public static String CONFIRM_REMOVE;
    public static String BACK;
    public static String PORT;
    public static String USER;
    public static String PASSWORD;
    public static String ERROR;
    public static String HOUR;
    public static String MINUTES;
    public static String SECONDS;
    public static String NAME;
    public static String DOCNAME;
    public static String BODY;
    public static String INVALID_MACADDRESS;

    public static String PREV;
    public static String NEXT;
    public static String LOGIN;
    public static String HOME;
    public static String CONFIG;
    public static String ADMIN;
    public static String SEARCH;
    public static String LOG;
    public static String SERVICE;
    public static String MANUALDOCS;

    public static String LOGOUT;
    public static String VERSION;
    public static String PROCESSER;
    public static String USED_MEMORY;
    public static String FREE_MEMORY;
    public static String GAIN_MEMORY;
    public static String USEABLE_MEMORY;
    public static String ACTIVE_THREAD;
    public static String IDLE_THREAD;
    public static String LICENSE;
    public static String EXPIRES;
    public static String COPYRIGHT;
    public static String SERVER;
    public static String ADMIN_TOOL;
    public static String SESSION_TIMEOUT;

    public static String TIMEOUT;
    public static String BACKLOG;
    public static String THREAD;
    public static String MAX_THREAD;
    public static String MIN_THREAD;
    public static String MAX_IDLE;

    public static String NG_WORD;
    public static String STRING;
    public static String LEVEL;

    public static String UNLOCKKEY;
    public static String OWNER;
    public static String VALUE;
    public static String MAC_ADDRESS;

    public static String ARCHIVE;
    public static String USER_LEVEL;
    public static String PRINT_COUNT;
    public static String NG_COUNT;

    public static String ACCOUNT;
    public static String INVALID_PW;
    public static String NOT_MATCH_PW;
    public static String CONFIRM_PW;
    public static String ADMIN_ACCOUNT_TIPS1;
    public static String ADMIN_ACCOUNT_TIPS2;

    public static String INDEXING;
    public static String REBUILD;
    public static String PRINT_DATE;
    public static String SELECT_TIPS1;
    public static String SELECT_TIPS2;
    public static String SELECT_TIPS3;
    public static String DOWNLOAD;
    public static String SCORE;
    public static String START_INDEXING;
    public static String CANCEL_INDEXING;
    public static String CANCEL_SEARCH;
    public static String CANCEL_REMOVE;
    public static String NOFILE_RECORDONLY;

    public static String LOG_ROTATION;
    public static String LOG_DAILY;
    public static String LOG_SIZE;
    public static String GENERATION;
    public static String LOG_LEVEL;
    public static String SHOW;

    public static String SERVICE_DESC;
    public static String REGISTER;
    public static String UNREGISTER;
    public static String CONFIRM_UNREGISTER;
    public static String WIN_SERVICE;
    public static String JVM_OPTION;
    public static String WIN_SERVICE_TIPS1;
    public static String WIN_SERVICE_TIPS2;

    public static String COMPLETE_MSG1;
    public static String COMPLETE_MSG2;
    public static String WARNING_MSG;

    public static String ERROR_MSG1;
    public static String ERROR_MSG2;

    public static String TIMEOUT_MSG1;
    public static String TIMEOUT_MSG2;

    /**
     * Synchronized on Label.class, so concurrent calls run one after another rather than
     * interleaving their field writes. Calling it again re-reads the resource and overwrites every
     * field, including setting to null those whose keys are now absent.
     */
    public static final synchronized void init()
    {
        // The leading slash makes Class.getResource treat the path as absolute on the classpath,
        // not relative to Label's package.
        String baseName = "/jp/co/bravabex/glass/admin/res/strings";

        // For example, a LANG_CODE of "en" looks up
        // /jp/co/bravabex/glass/admin/res/strings_en.xml.
        URL url = Label.class.getResource(baseName + "_" + Glass.LANG_CODE + ".xml");
        // When no language-specific file exists, the unsuffixed strings.xml is used instead.
        if (url == null) {
            url = Label.class.getResource(baseName + ".xml");
        }

        // Only reached when both lookups fail; the message names the unsuffixed file even though
        // the language file was tried first.
        if (url == null) {
            throw new MissingResourceException("Cannot find " + baseName + ".xml", "", "");
        }

        Document doc = null;

        try {
            URLConnection connection = url.openConnection();
            if (connection != null) {
                // Disabling caches makes the connection read the resource afresh rather than
                // reusing a cached copy, for example a cached JAR file.
                connection.setUseCaches(false);
                InputStream in = connection.getInputStream();
                if (in != null) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbf.newDocumentBuilder();
                    // The parser reads the whole stream into a DOM tree; the stream is closed only
                    // after a successful parse.
                    doc = builder.parse(in);
                    in.close();
                }
            }
        }
        catch (Throwable t) {
            // Any I/O or parse failure is printed and swallowed, leaving doc null.
            t.printStackTrace();
        }

        // On failure the fields keep whatever they held before: null on a first call, or the
        // previous values on a later one.
        if (doc == null) {
            return;
        }

        // The first child of the document is taken as the root element, whose children hold the
        // strings.
        Node resourcesNode = doc.getFirstChild();

        NodeList nodeList = resourcesNode.getChildNodes();

        // Sized at 256 so the roughly one hundred entries fit without rehashing.
        HashMap<String, String> map = new HashMap<String, String>(256);

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only element children count; whitespace text, comments and other node types between
            // elements are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // An element without a name attribute is stored under the null key, which HashMap
                // allows; if two elements share a name, the later one wins.
                String name = getAttribute(node, "name");
                String value = getValue(node);
                map.put(name, value);
            }
        }

        // For example, an element with name="APPLY" and text Apply makes APPLY "Apply". A key
        // missing from the XML yields null, and keys in the XML with no matching field are simply
        // left in the map.
        APPLY = map.remove("APPLY");
        ADD = map.remove("ADD");
        EDIT = map.remove("EDIT");
        REMOVE = map.remove("REMOVE");
        CONFIRM_REMOVE = map.remove("CONFIRM_REMOVE");
        BACK = map.remove("BACK");
        PORT = map.remove("PORT");
        USER = map.remove("USER");
        PASSWORD = map.remove("PASSWORD");
        ERROR = map.remove("ERROR");
        HOUR = map.remove("HOUR");
        MINUTES = map.remove("MINUTES");
        SECONDS = map.remove("SECONDS");
        NAME = map.remove("NAME");
        DOCNAME = map.remove("DOCNAME");
        BODY = map.remove("BODY");
        INVALID_MACADDRESS = map.remove("INVALID_MACADDRESS");

        PREV = map.remove("PREV");
        NEXT = map.remove("NEXT");
        LOGIN = map.remove("LOGIN");
        HOME = map.remove("HOME");
        CONFIG = map.remove("CONFIG");
        ADMIN = map.remove("ADMIN");
        SEARCH = map.remove("SEARCH");
        LOG = map.remove("LOG");
        SERVICE = map.remove("SERVICE");
        MANUALDOCS = map.remove("MANUALDOCS");

        LOGOUT = map.remove("LOGOUT");
        VERSION = map.remove("VERSION");
        PROCESSER = map.remove("PROCESSER");
        USED_MEMORY = map.remove("USED_MEMORY");
        FREE_MEMORY = map.remove("FREE_MEMORY");
        GAIN_MEMORY = map.remove("GAIN_MEMORY");
        USEABLE_MEMORY = map.remove("USEABLE_MEMORY");
        ACTIVE_THREAD = map.remove("ACTIVE_THREAD");
        IDLE_THREAD = map.remove("IDLE_THREAD");
        LICENSE = map.remove("LICENSE");
        EXPIRES = map.remove("EXPIRES");
        COPYRIGHT = map.remove("COPYRIGHT");
        SERVER = map.remove("SERVER");
        ADMIN_TOOL = map.remove("ADMIN_TOOL");
        SESSION_TIMEOUT = map.remove("SESSION_TIMEOUT");

        TIMEOUT = map.remove("TIMEOUT");
        BACKLOG = map.remove("BACKLOG");
        THREAD = map.remove("THREAD");
        MAX_THREAD = map.remove("MAX_THREAD");
        MIN_THREAD = map.remove("MIN_THREAD");
        MAX_IDLE = map.remove("MAX_IDLE");

        NG_WORD = map.remove("NG_WORD");
        STRING = map.remove("STRING");
        LEVEL = map.remove("LEVEL");

        UNLOCKKEY = map.remove("UNLOCKKEY");
        OWNER = map.remove("OWNER");
        VALUE = map.remove("VALUE");
        MAC_ADDRESS = map.remove("MAC_ADDRESS");

        ARCHIVE = map.remove("ARCHIVE");
        USER_LEVEL = map.remove("USER_LEVEL");
        PRINT_COUNT = map.remove("PRINT_COUNT");
        NG_COUNT = map.remove("NG_COUNT");

        ACCOUNT = map.remove("ACCOUNT");
        INVALID_PW = map.remove("INVALID_PW");
        NOT_MATCH_PW = map.remove("NOT_MATCH_PW");
        CONFIRM_PW = map.remove("CONFIRM_PW");

        ADMIN_ACCOUNT_TIPS1 = map.remove("ADMIN_ACCOUNT_TIPS1");
        ADMIN_ACCOUNT_TIPS2 = map.remove("ADMIN_ACCOUNT_TIPS2");

        INDEXING = map.remove("INDEXING");
        REBUILD = map.remove("REBUILD");
        PRINT_DATE = map.remove("PRINT_DATE");
        SELECT_TIPS1 = map.remove("SELECT_TIPS1");
        SELECT_TIPS2 = map.remove("SELECT_TIPS2");
        SELECT_TIPS3 = map.remove("SELECT_TIPS3");
        DOWNLOAD = map.remove("DOWNLOAD");
        SCORE = map.remove("SCORE");
        START_INDEXING = map.remove("START_INDEXING");
        CANCEL_INDEXING = map.remove("CANCEL_INDEXING");
        CANCEL_SEARCH = map.remove("CANCEL_SEARCH");
        CANCEL_REMOVE = map.remove("CANCEL_REMOVE");
        NOFILE_RECORDONLY = map.remove("NOFILE_RECORDONLY");

        LOG_ROTATION = map.remove("LOG_ROTATION");
        LOG_DAILY = map.remove("LOG_DAILY");
        LOG_SIZE = map.remove("LOG_SIZE");
        GENERATION = map.remove("GENERATION");
        LOG_LEVEL = map.remove("LOG_LEVEL");
        SHOW = map.remove("SHOW");

        SERVICE_DESC = map.remove("SERVICE_DESC");
        REGISTER = map.remove("REGISTER");
        UNREGISTER = map.remove("UNREGISTER");
        CONFIRM_UNREGISTER = map.remove("CONFIRM_UNREGISTER");
        WIN_SERVICE = map.remove("WIN_SERVICE");
        JVM_OPTION = map.remove("JVM_OPTION");
        WIN_SERVICE_TIPS1 = map.remove("WIN_SERVICE_TIPS1");
        WIN_SERVICE_TIPS2 = map.remove("WIN_SERVICE_TIPS2");

        COMPLETE_MSG1 = map.remove("COMPLETE_MSG1");
        COMPLETE_MSG2 = map.remove("COMPLETE_MSG2");
        WARNING_MSG = map.remove("WARNING_MSG");

        ERROR_MSG1 = map.remove("ERROR_MSG1");
        ERROR_MSG2 = map.remove("ERROR_MSG2");

        TIMEOUT_MSG1 = map.remove("TIMEOUT_MSG1");
        TIMEOUT_MSG2 = map.remove("TIMEOUT_MSG2");

        // Discards the unassigned leftover entries once all fields are set.
        map.clear();

        return;
    }

    /**
     * Returns only the first child's value, so text split into several nodes (for instance by a
     * CDATA section) is cut at the first part. An empty element, or one whose first child is an
     * element, yields null.
     */
    private static final String getValue(Node node)
    {
        if (node == null) {
            return null;
        }
        Node text = node.getFirstChild();
        if (text == null) {
            return null;
        }
        return text.getNodeValue();
    }

    /**
     * Returns null rather than throwing when the node, the name, the attribute map or the
     * attribute itself is missing.
     */
    private static final String getAttribute(Node node, String name)
    {
        if (node == null || name == null) {
            return null;
        }
        // getAttributes returns null for nodes that are not elements.
        NamedNodeMap attrMap = node.getAttributes();
        if (attrMap == null) {
            return null;
        }
        Node attribute = attrMap.getNamedItem(name);
        if (attribute == null) {
            return null;
        }
        return attribute.getNodeValue();
    }
}
