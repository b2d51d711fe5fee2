/*
 * Holds two lookup tables: bitMasks gives the one-bit mask for each bit position from 0 to 7, and
 * pinyins gives the syllable for each reading code. The codes are positions in pinyins, so the
 * order of that array is part of the data format.
 */
package com.pelvivex;

/**
 * Pinyin readings (toneless, upper case, ü as V) indexed by the 9-bit codes in
 * PinyinDataBlock1..3; index 0 means no reading.
 */
final class PinyinTables {
    /**
     * Entry i has only bit i set, so b & bitMasks[i] is non-zero exactly when bit i of b is set;
     * 128 is written as (byte) 128 because a byte holds at most 127, and it is stored as -128 with
     * the bit pattern 0x80.
     */
    static final byte[] bitMasks = {1, 2, 4, 8, 16, 32, 64, (byte) 128};

    /**
     * Has 407 entries, for codes 0 to 406; inserting, removing or reordering an entry would shift
     * the syllable of every code after it.
     */
    static final String[] pinyins = {
            "", "YI", "DING", "KAO", "QI", "SHANG", "XIA", "WAN", "ZHANG", "SAN", 
            "JI", "BU", "YU", "MIAN", "GAI", "CHOU", "ZHUAN", "QIE", "PI", "SHI", 
            "QIU", "BING", "YE", "CONG", "DONG", "SI", "CHENG", "DIU", "LIANG", "YOU", 
            "YAN", "SANG", "SHU", "JIU", "GE", "YA", "QIANG", "ZHONG", "JIE", "FENG", 
            "GUAN", "CHUAN", "CHAN", "LIN", "ZHUO", "ZHU", "DAN", "WEI", "JING", "LI", 
            "JU", "PIE", "FU", "NAI", "TUO", "ME", "ZHI", "WU", "ZHA", "HU", 
            "FA", "LE", "PING", "PANG", "QIAO", "GUAI", "YIN", "MIE", "XI", "XIANG", 
            "NANG", "JIA", "MAI", "LUAN", "RU", "SHA", "NA", "GAN", "QIAN", "GUI", 
            "JUE", "ZHENG", "ER", "CHU", "KUI", "YUN", "SUI", "GEN", "XIE", "TOU", 
            "WANG", "KANG", "TA", "JIAO", "HAI", "HENG", "MU", "TING", "QIN", "BO", 
            "LIAN", "DUO", "REN", "SHEN", "ZE", "JIN", "PU", "BA", "RENG", "FO", 
            "LUN", "CANG", "ZI", "XIAN", "CHA", "HONG", "TONG", "DI", "DAI", "LING", 
            "CHAO", "CHANG", "SA", "MEN", "YANG", "JIAN", "YAO", "FEN", "FANG", "PEI", 
            "DIAO", "DUN", "WEN", "XIN", "AI", "XIU", "BEI", "CHEN", "TANG", "HUO", 
            "HUI", "CUI", "CHE", "XUN", "CHI", "XUAN", "NAO", "GU", "NI", "BAN", 
            "XU", "ZHOU", "QU", "BENG", "DIAN", "HAN", "BI", "SHAO", "CI", "ZUO", 
            "TI", "ZHAN", "HE", "SHE", "GOU", "NING", "YONG", "WA", "KA", "HUAI", 
            "LAO", "BAI", "MING", "QUAN", "TIAO", "XING", "KAN", "LAI", "KUA", "GUANG", 
            "MI", "AN", "LU", "MOU", "GONG", "ZAI", "LV", "ZHEN", "CE", "KUAI", 
            "CHAI", "NONG", "HOU", "JIONG", "CUO", "NAN", "HAO", "BIAN", "TUI", "CU", 
            "E", "KUANG", "KU", "JUN", "LANG", "ZU", "HUN", "PAI", "SU", "BAO", 
            "XIAO", "BIAO", "FEI", "ZAN", "LIA", "ZONG", "TIAN", "DAO", "TAN", "CHUI", 
            "PENG", "KONG", "JUAN", "WO", "LUO", "SONG", "LENG", "BEN", "CAI", "ZHAI", 
            "QING", "YING", "NUAN", "CHUN", "RUO", "PIAN", "SHENG", "HUANG", "DUAN", "OU", 
            "ZA", "LOU", "SOU", "YUAN", "RONG", "MA", "BANG", "SHAN", "SUO", "BIN", 
            "NUO", "LEI", "ZAO", "AO", "PIAO", "MAN", "ZUN", "LIAO", "DENG", "FAN", 
            "TIE", "SENG", "JIANG", "MIN", "SAI", "DANG", "TAI", "LAN", "MENG", "NENG", 
            "QIONG", "LIE", "DU", "TENG", "LONG", "RANG", "XIONG", "CHONG", "ZHAO", "DUI", 
            "KE", "TU", "DOU", "MAO", "NEI", "LIU", "SHOU", "RAN", "GANG", "GUA", 
            "ZUI", "KOU", "PAN", "MEI", "ZHUN", "COU", "KAI", "CHUANG", "CUN", "HUA", 
            "YUE", "BIE", "SHUA", "XUE", "LA", "POU", "TUAN", "FOU", "CUAN", "MO", 
            "KENG", "NU", "WENG", "TAO", "PAO", "DA", "SUAN", "NIAN", "SHUAI", "ANG", 
            "QUE", "ZHE", "CAN", "SHUANG", "ZHUI", "DIE", "RUI", "PO", "MANG", "A", 
            "TUN", "HANG", "SHUN", "CHUO", "GAO", "M", "GUO", "PEN", "PIN", "HA", 
            "YO", "GENG", "SHUO", "MIU", "HUAN", "NOU", "KEN", "PA", "SE", "NIE", 
            "RE", "MIAO", "CAO", "NG", "DIA", "GA", "DE", "HEI", "O", "CA", 
            "NIN", "KUN", "RI", "LVE", "QIA", "CEN", "SAO", "RUAN", "ZANG", "ZENG", 
            "ZHUANG", "QUN", "WAI", "EN", "ZOU", "NV", "NIU", "KUO", "RAO", "NIANG", 
            "ROU", "NIAO", "NEN", "SUN", "KUAN", "CENG", "SHUI", "SEN", "HEN", "TE", 
            "ZEN", "ZHUA", "SHUAN", "ZHUAI", "GUN", "CHUAI", "ZUAN", "SHAI", "RUN", "E^", 
            "NVE", "GEI", "NE", "EI", "SHEI", "ZEI", "YIAO"
    };
}
