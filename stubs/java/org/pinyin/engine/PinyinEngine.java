package org.pinyin.engine;

/**
 * Stand-in for an outside pinyin engine. Pinyin only declares a field of this type and never uses
 * it, so the class is empty.
 */
public class PinyinEngine {
}
