package jp.co.bravabex.glass.tool;

import java.io.File;

/**
 * 管理ツールのユーティリティ
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @param txtFile 印刷イメージのテキストファイル (ID.txt)
     * @return 文書ID (拡張子 .txt を除いたファイル名)
     */
    public static String getId(File txtFile) {
        String name = txtFile.getName();
        return name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
    }
}
