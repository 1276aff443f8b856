package jp.co.bravabex.glass;

/**
 * Constant definitions of this system.
 * @see jp.co.bravabex.glass.Glass
 */
public final class GlassConst {
  //=======================================
  // 定数群 (Server)
  //

  /**
   * Configuration file name for server.
   */
  public static final String CONFIG_FILENAME = "glass.conf";

  public static final String ADMIN_FILENAME  = "glass.admin";

  /**
   * セキュリティマテリアルファイル名
   * PasswordKeyの原資を保存する。
   */
  public static final String KEY_FILENAME    = "glass.key";

  /**
   * MIMEタイプ定義ファイル
   */
  public static final String MIME_FILENAME   = "glass.mime";

  /**
   * Glassサーバの設定をもつクラス。
   * {@link jp.co.bravabex.net.ServerConfig} を実装するもの。
   */
  public static final String GLASS_CONFIG = "jp.co.bravabex.glass.GlassConfig";
}
