/*
 * Forwards word lookups to Core, or returns the word unchanged when no Core was supplied.
 */
package org.telrofen;

import jni.i51talk.asr.Core;

/**
 * Core 的轻包装层：Core 为空时原样返回文本。
 */
public class CoreWrapper {
    private final Core core;

    public CoreWrapper(Core _core) {
        this.core = _core;
    }

    public String lookupWord(String word) {
        return core != null ? core.lookupWord(word) : word;
    }
}
