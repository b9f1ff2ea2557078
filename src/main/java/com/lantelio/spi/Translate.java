package com.lantelio.spi;

/**
 * Supplies the text of a message field in another language.
 */
public interface Translate
{
    /**
     * fieldName names the message field, and text is the wording to replace.
     */
    String textOf(String fieldName, String text);
}
