package com.priritor.wardamusic;

/**
 * The LocalBinder that AudioCacheService returns from onBind.
 */
public class TitledLocalBinder<T> extends LocalBinder<T> {

    public TitledLocalBinder(T service) {
        super(service);
    }
}
