/*
 * Loads file thumbnails on one background thread and keeps the most recent ones in memory for the
 * UI. Callers push file ids with enqueue, which wakes the worker; the worker pops ids newest
 * first, skips any it already handled, fetches the thumbnail and either stores it or records that
 * none exists, then tells observers. The sets, the stack and the map are static, so they are
 * shared by every use of the singleton.
 */
package de.sydevia.smartdrive.utils;

import android.graphics.drawable.Drawable;

import de.sydevia.smartdrive.SmartDriveApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Stack;

public final class ThumbCache extends Observable {
    /**
     * Upper bound on cached drawables; the 101st insertion evicts the entry inserted earliest,
     * since the LinkedHashMap keeps insertion order.
     */
    private static final int CACHE_SIZE                 = 100;

    /**
     * Ids the worker has finished with, whether a thumbnail was found or not, so a repeated id is
     * not fetched again.
     */
    private static final Set<Long> ALREADY_PROCESSED_IDS = new HashSet<Long>();
    /**
     * Ids whose fetch returned null; they are skipped until clear empties this set.
     */
    private static final Set<Long> IDS_WITH_NO_THUMB    = new HashSet<Long>();
    /**
     * A stack, so the ids enqueued last are loaded first.
     */
    private static final Stack<Long> ID_STACK           = new Stack<Long>();

    private static final Map<Long, Drawable> THUMB_CACHE = Collections.synchronizedMap(new LinkedHashMap<Long, Drawable>()
    {
        private static final long serialVersionUID = -1916401182136399705L;

        // An evicted ID leaves the processed set too, so it can be fetched again.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Drawable> eldest) {
            if (size() > CACHE_SIZE) {
                ALREADY_PROCESSED_IDS.remove(eldest.getKey());
                return true;
            }
            return false;
        };

        @Override
        public Drawable remove(Object key)
        {
        	// WARNING: key is of type Object, not Long!
        	ALREADY_PROCESSED_IDS.remove(key);
            return super.remove(key);
        }
    });

    private boolean workerRunning = false;
    /**
     * While the stack is empty the worker waits on ID_STACK until enqueue notifies it, then
     * restarts the loop to check again.
     */
    private final Thread thumbWorker = new Thread()
    {
        @Override
        public void run()
        {
            while (workerRunning)
            {
                if (ID_STACK.isEmpty())
                {
                    try
                    {
                        synchronized (ID_STACK)
                        {
                            if (ID_STACK.isEmpty()) {
                                ID_STACK.wait();
                            }
                            continue;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        continue;
                    }
                }

                final Long id = ID_STACK.pop();

                synchronized (ALREADY_PROCESSED_IDS) {
                	// An id already processed, already cached or known to have no thumbnail is
                	// skipped, so duplicates on the stack cost only lookups.
                	if (ALREADY_PROCESSED_IDS.contains(id)) {
                		continue;
                	}

                	if (THUMB_CACHE.containsKey(id)) {
                		continue;
                	}

                	if (IDS_WITH_NO_THUMB.contains(id)) {
                		continue;
                	}

                    final Drawable newThumb = RemoteFileHelper.getThumbnail(SmartDriveApplication.getContext(), id);

                    if (newThumb != null)
                    {
                        // setChanged is what lets notifyObservers reach observers; after a null
                        // fetch nothing is marked changed and the notify call does nothing.
                        setChanged();
                        THUMB_CACHE.put(id, newThumb);
                    }
                    else
                    {
                        IDS_WITH_NO_THUMB.add(id);
                    }

                    ALREADY_PROCESSED_IDS.add(id);
                }
                notifyObservers();
            }
        }
    };

    /**
     * Forgets all results, so ids seen before are fetched again when next enqueued; ids still
     * waiting on the stack stay there.
     */
    public void clear()
    {
        ALREADY_PROCESSED_IDS.clear();
        IDS_WITH_NO_THUMB.clear();
        THUMB_CACHE.clear();
    }

    /**
     * Holder is loaded only on the first getInstance, and class initialization creates the single
     * instance exactly once.
     */
    private static class Holder
    {
        static final ThumbCache INSTANCE = new ThumbCache();
    }

    public static ThumbCache getInstance()
    {
        return Holder.INSTANCE;
    }

    private ThumbCache()
    {

    }

    public Drawable getThumb(long id)
    {
        return THUMB_CACHE.get(id);
    }

    /**
     * Adds the ids and wakes the waiting worker; the first call also starts the worker thread.
     */
    public void enqueue(List<Long> idList)
    {
        synchronized (ID_STACK)
        {
            ID_STACK.addAll(idList);
            ID_STACK.notify();
        }
        if (!workerRunning)
        {
            workerRunning = true;
            thumbWorker.start();
        }
    }
}
