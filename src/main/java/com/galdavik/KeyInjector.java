package com.galdavik;

/**
 * One event of the on-screen controls: a key (type 1) or a touch (type 0), pressed (up 0) or
 * released (up 1).
 */
public final class KeyInjector
{
	private final int x;
	private final int y;
	private final int keyCode;
	private final int type;
	private final int up;

	public KeyInjector(int x, int y, int keyCode, int type, int up)
	{
		this.x = x;
		this.y = y;
		this.keyCode = keyCode;
		this.type = type;
		this.up = up;
	}

	public void dispatch(Marketplace6.GameListener listener)
	{
		dispatchKey(listener);
	}

	public void dispatchKey(Marketplace6.GameListener listener)
	{
		listener.onKey(keyCode, up, type);
	}
}
