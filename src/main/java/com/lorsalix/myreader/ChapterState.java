/*
 * Per-chapter fetch timing, looked up by link URL during chapter downloads.
 */
package com.lorsalix.myreader;

import com.lorsalix.myreader.cache.CachedHttpDispatcher;

class ChapterState
{
    public CachedHttpDispatcher.FetchItem link;

    public long startedAt;
    public long finishedAt;
}
