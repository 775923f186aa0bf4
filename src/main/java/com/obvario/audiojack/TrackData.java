package com.obvario.audiojack;

/** Track data of a swiped card. */
public abstract class TrackData {
}
