package com.bradetro.qqsleep.utils;

import java.io.Serializable;

/**
 * Callback contract with plain, int and boolean variants, declared Serializable.
 */
public interface CallBack extends Serializable {
	public void callback();
	public void callback(int param);
	public void callback(boolean param);
}
