/*
 * Stand-in for Google Play Games' Player (a sign-in service, not served here), called members
 * only: the player of the device's account that PlayGames.setDeviceAccount() sets.
 */
package com.google.android.gms.games;

import android.net.Uri;

public class Player
{
    private final String m_playerId;
    private final String m_displayName;
    private final Uri m_iconImageUri;
    private final String m_title;

    /**
     * iconImageUri and title may be null.
     */
    public Player(String playerId, String displayName, Uri iconImageUri, String title)
    {
        m_playerId = playerId;
        m_displayName = displayName;
        m_iconImageUri = iconImageUri;
        m_title = title;
    }

    public String getPlayerId()
    {
        return m_playerId;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public Uri getIconImageUri()
    {
        return m_iconImageUri;
    }

    public String getTitle()
    {
        return m_title;
    }
}
