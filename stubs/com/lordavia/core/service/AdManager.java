/*
 * Stand-in for the maker's ad service, which can't be had and is not rebuilt: it shows no ads, and
 * pausing or destroying it does nothing.
 */
package com.lordavia.core.service;

public class AdManager {

    public void pause() {
    }

    public void destroy() {
    }
}
