/*
 * Wraps the JAXP DOM parser and identity transformer. read parses a file into a Document,
 * returning null when the file is absent and turning parse errors into IOException. write
 * serializes a Document with the given encoding and indentation. getAttribute and getValue read a
 * node's attribute and text. The class holds no state, and each call builds its own factory.
 */
package jp.co.bravabex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XMLファイルの読み書き
 */
public final class XMLDocument {

  /**
   * XMLファイルを読み込む
   * @param file ファイル
   * @return Document。ファイルが存在しない場合は null
   * @throws IOException 読み込みまたは解析に失敗した場合
   */
  public Document read(File file) throws IOException, ParserConfigurationException {
    // An absent file gives null, not an exception, so callers can tell a missing file from a
    // broken one.
    if (!file.exists()) {
      return null;
    }
    try {
      // A new factory per call means instances share nothing and can be used from any thread.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    } catch (SAXException e) {
      // The SAXException is wrapped so callers handle parse and read failures together; the
      // message names the file.
      throw new IOException("XMLDocument#read: " + file + " (" + e.getMessage() + ")", e);
    }
  }

  /**
   * @param node ノード
   * @param name 属性名
   * @return 属性値。属性がない場合は null
   */
  public String getAttribute(Node node, String name) {
    // Expects an element node, since getAttributes returns null for other node types.
    Node attr = node.getAttributes().getNamedItem(name);
    return attr == null ? null : attr.getNodeValue();
  }

  /**
   * @param node 要素
   * @return 要素のテキスト
   */
  public String getValue(Node node) {
    // getTextContent joins the text of all descendants, not only direct text children.
    return node.getTextContent();
  }

  /**
   * @return 空の Document
   */
  public Document newDocument() throws ParserConfigurationException {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  }

  /**
   * XMLファイルに書き込む
   * @param file ファイル
   * @param document Document
   * @param charset 文字コード
   */
  public void write(File file, Document document, String charset) throws IOException, TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // The encoding property sets both the bytes written and the declaration in the XML header.
    transformer.setOutputProperty(OutputKeys.ENCODING, charset);
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // Truncates an existing file. The finally closes the stream even when transform fails, which
    // can leave a partial file.
    OutputStream out = new FileOutputStream(file);
    try {
      transformer.transform(new DOMSource(document), new StreamResult(out));
    } finally {
      out.close();
    }
  }
}
