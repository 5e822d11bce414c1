/*
 * Checked exception that carries only a message, for failures while turning response text into
 * parsed results.
 */
package com.galdemex.qcard.error;

/**
 * 解析异常.
 * 
 */
public class QCardParseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * 构造函数.
   * 
   * @param message 异常
   */
  public QCardParseException(String message) {
    super(message);
  }
}
