/*
 * Gives the widget's collection a RemoteViewFactory built from the application context and the
 * widget's intent.
 */
package ru.telroria.currency;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class RemoteViewService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new RemoteViewFactory(getApplicationContext(), intent);
	}
}
