/*
 * Display options for a widget: colours and alpha values kept as strings, plus flags for share,
 * more, fullscreen, volume, autoplay and loop.
 */
package com.dradenia.syndeca.model;

import java.io.Serializable;

public class WidgetOptionsModel implements Serializable
{
	public String backgroundColor;
	public String fontColor;
	public String backgroundAlpha;
	public String borderAlpha;
	public boolean shareEnabled;
	public boolean moreEnabled;
	public boolean fullscreenEnabled;
	public boolean volumeEnabled;
	public boolean autoplay;
	public boolean loop;
}
