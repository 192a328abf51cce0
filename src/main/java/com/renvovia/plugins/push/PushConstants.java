package com.renvovia.plugins.push;

/** Marks the push plugin's services; no constant is read yet. */
public interface PushConstants {
}
