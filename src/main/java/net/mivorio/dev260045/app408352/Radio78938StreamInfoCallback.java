/*
 * StreamInfoTask2 callback for one Radio78938 owner and AudioItem. Results go to the static
 * Radio78938.showTrackInfo together with owner and item. onFailure changes at most lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio78938StreamInfoCallback
	implements StreamInfoTask2.ResultCallback
{
	final Radio78938 owner;
	final AudioItem item;

	Radio78938StreamInfoCallback(Radio78938 paramRadio78938, AudioItem paramAudioItem)
	{
		owner = paramRadio78938;
		item = paramAudioItem;
	}

	@Override
	public final void onFailure(String paramString, int paramInt)
	{
		// Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other codes leave
		// the previous value.
		if ((paramInt == -3) || (paramInt == -1))
			owner.lastBadHtml = paramString;
	}

	@Override
	public final void onResult(TrackInfo2 paramTrackInfo2)
	{
		Radio78938.showTrackInfo(owner, item, paramTrackInfo2);
	}
}
