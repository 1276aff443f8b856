package jp.co.bravabex.glass.index;

import org.apache.lucene.document.Document;

/**
 * Pairs a Lucene search hit with its relevance score.
 */
public class ScoredDocument {

    /**
     * ドキュメント・オブジェクト
     */
    private Document doc;

    /**
     * スコア
     */
    private float score;

    /**
     * コンストラクタ
     *
     * @param doc   ドキュメント・オブジェクト
     * @param score スコア
     */
    public ScoredDocument(Document doc, float score) {
        this.doc = doc;
        this.score = score;
    }

    /**
     * ドキュメント・オブジェクトから指定フィールドの値を取得する。
     *
     * @param name フィールド名
     * @return フィールド値
     */
    public String getField(String name) {
        // Returns null when the field is absent or was not stored, for example body.
        return doc.get(name);
    }

    /**
     * スコアを返す。
     *
     * @return スコア
     */
    public float getScore() {
        return score;
    }

}
