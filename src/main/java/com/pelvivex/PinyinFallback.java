package com.pelvivex;

/**
 * Placeholder for the type of Pinyin.fallback, which nothing sets or reads.
 */
final class PinyinFallback {
}
