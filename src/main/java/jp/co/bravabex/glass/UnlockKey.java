package jp.co.bravabex.glass;

/**
 * ロック解除キー
 */

public final class UnlockKey {

  private String owner = null;
  /**
   * The constructor always calls setLevel, so this default of 5 is replaced or construction fails.
   */
  private int    level = 5;
  private String value = null;

  /**
   * コンストラクタ
   * @param owner    保有者
   * @param level    機密レベル(1-5)
   * @param value    値
   */

  public UnlockKey(
    String owner,
    int    level,
    String value
  ) {
    // Each setter throws IllegalArgumentException, so a key with a null owner, a level outside
    // 1-5, or a null or empty value is never created.
    setOwner(owner);
    setLevel(level);
    setValue(value);
  }

  /**
   * 保有者をセットする
   * @param owner 保有者
   */

  public void setOwner(String owner) {
    // An empty owner is accepted; only null is rejected.
    if(owner == null) {
      throw new IllegalArgumentException(
        "UnlockKey#setOwner: owner is null"
      );
    }
    this.owner = owner;
  }

  /**
   * 保有者をゲットする
   * @return 保有者
   */

  public String getOwner() {
    return owner;
  }

  /**
   * 機密レベルをセットする
   * @param level 機密レベル
   */

  public void setLevel(int level) {
    if (level < 1) {
      throw new IllegalArgumentException(
        "UnlockKey#setLevel: level < 1"
      );
    }
    if (level > 5) {
      throw new IllegalArgumentException(
        "UnlockKey#setLevel: level > 5"
      );
    }
    this.level = level;
  }

  /**
   * 機密レベルをゲットする
   * @return 機密レベル
   */

  public int getLevel() {
    return level;
  }

  /**
   * 値をセットする
   * @param value 値
   */

  public void setValue(String value) {
    if(value == null) {
      throw new IllegalArgumentException(
        "UnlockKey#setValue: value is null"
      );
    } else
    if(value != null && value.length() == 0) {
      throw new IllegalArgumentException(
        "UnlockKey#setValue: value is \"\""
      );
    }
    this.value = value;
  }

  /**
   * 値をゲットする
   * @return 値
   */

  public String getValue() {
    return value;
  }
}
