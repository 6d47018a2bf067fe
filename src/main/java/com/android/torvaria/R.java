package com.android.torvaria;

public final class R {
}
