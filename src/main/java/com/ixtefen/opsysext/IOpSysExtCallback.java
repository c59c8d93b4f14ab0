package com.ixtefen.opsysext;

/** What the game passes to receive the answers of an operating-system extension (a C# proxy). */
public interface IOpSysExtCallback {
}
