package com.pelvivex;

import java.util.List;

public final class Pinyin {
    static org.pinyin.engine.PinyinEngine engine = null;
    static PinyinFallback fallback = null;
    static List<Object> cache = null;

    /**
     * 返回汉字的拼音
     */
    public static String toPinyin(char c) {
        // 汉字返回拼音，否则返回字符本身
        return isHanzi(c) ? (c == 0x3007 ? "LING" : PinyinTables.pinyins[lookupIndex(c)]) : String.valueOf(c);
    }

    /**
     * 读取拼音编码的方法
     */
    private static short readCode(byte[] highBits, byte[] lowBytes, int n) {
        // Each code is 9 bits: the low 8 come from lowBytes[n], the ninth from bit n%8 of
        // highBits[n/8]. For n=10 that is highBits[1] under bitMasks[2], giving 0..511.
        int byteIndex = n / 8;
        int bitIndex = n % 8;
        short code = (short) (lowBytes[n] & 0xff);
        code = ((highBits[byteIndex] & PinyinTables.bitMasks[bitIndex]) != 0 ? (short) (code | 256) : code);
        return code;
    }

    /**
     * 判断字符是否为汉字
     */
    public static boolean isHanzi(final char ch) {
        // A character in range counts only when its lookup index is above 0, so index 0 marks
        // characters that have no pinyin entry.
        return ('\u4e00' <= ch && ch <= '\u9fa5' && lookupIndex(ch) > 0) || 0x3007 == ch;
    }

    private static int lookupIndex(char c) {
        int n = c - 19968;
        short index = 0;
        if (0 <= n && n < 7000) {
            index = readCode(PinyinDataBlock1.highBits, PinyinDataBlock1.lowBytes, n);
        } else if (7000 <= n && n < 14000) {
            n -= 7000;
            index = readCode(PinyinDataBlock2.highBits, PinyinDataBlock2.lowBytes, n);
        } else {
            n -= 14000;
            index = readCode(PinyinDataBlock3.highBits, PinyinDataBlock3.lowBytes, n);
        }
        return index;
    }
}
