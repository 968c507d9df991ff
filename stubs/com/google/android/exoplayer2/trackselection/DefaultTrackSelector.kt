// Stand-in for ExoPlayer 2.8's track selector (com.google.android.exoplayer2:exoplayer-core): nothing is decoded,
// so there are no tracks to select.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector
