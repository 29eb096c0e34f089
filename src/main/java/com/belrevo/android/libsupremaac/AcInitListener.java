package com.belrevo.android.libsupremaac;

/** Told when SupremaAc.init has finished. */
public interface AcInitListener {
    void initCallback(boolean isSuccess);
}
