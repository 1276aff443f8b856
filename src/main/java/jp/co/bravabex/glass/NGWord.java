package jp.co.bravabex.glass;

/**
 * Prohibited word.
 */
public final class NGWord {
  //==========================================================
  // Instance member
  //==========================================================

  private String text = null;
  /**
   * The constructor always calls setLevel, so this default is never seen.
   */
  private int level   = 5;

  /**
   * Constructor.
   * @param text
   * @param level 1 &lt;= level &lt;= 5
   */
  public NGWord(String text, int level) {
    // Null text or a level outside 1..5 throws IllegalArgumentException.
    setText(text);
    setLevel(level);
  }

  //==========================================================
  // Property access method
  //==========================================================

  /**
   * 'text' Accesor for Property.
   * @param text
   */
  public void setText(String text) {
    if (text == null) {
      throw new IllegalArgumentException("NGWord#setText: text is null");
    }
    this.text = text;
  }

  /**
   * 'text' Accesor for Property
   * @return text
   */
  public String getText() {
    return text;
  }

  /**
   * 'level' Accesor for Property.
   * @param level 値の範囲: 1 &lt;= level &lt;= 5
   */
  public void setLevel(int level) {
    // Both bounds are inclusive. A rejected value leaves the previous level unchanged.
    if (level < 1) {
      throw new IllegalArgumentException("NGWord#setLevel: level < 1");
    }
    if (level > 5) {
      throw new IllegalArgumentException("NGWord#setLevel: level > 5");
    }
    this.level = level;
  }

  /**
   * 'level' Accesor for Property.
   * @return level
   */
  public int getLevel() {
    return level;
  }
}
