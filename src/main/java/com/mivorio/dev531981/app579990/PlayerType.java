package com.mivorio.dev531981.app579990;

/** How the stations play their tracks: STREAM plays each track from its source as it comes. */
public enum PlayerType { STREAM }
