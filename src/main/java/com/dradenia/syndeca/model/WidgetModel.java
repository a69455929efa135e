/*
 * Describes a widget by type (none or video), title, share key, display options and playlist
 * models.
 */
package com.dradenia.syndeca.model;

import java.util.List;

public class WidgetModel extends SyndecaModel
{
	public enum WidgetType
	{
		none, video
	}

	public WidgetType type;

	public String title;
	public String shareKey;
	public WidgetOptionsModel widgetOptionsModel;
	public List<PlaylistModel> playListModels;
}
