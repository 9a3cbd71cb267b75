/*
 * Set split into priority levels, each a HashSet created on first use in sets[priority]. add and
 * addAll without a priority use level 5. The iterator walks the levels from the highest index to
 * the lowest, which gives PriorityMap's keySet and entrySet their high-to-low order. add, addAll
 * and clear bump modCount, and the iterator checks it to detect changes made while it runs. size
 * and contains look at every level, so an element added at two levels is counted at both.
 */
package com.tibco.objectrepo.util;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class PrioritySet implements Set {
    
    private static final int DEFAULT_PRIORITY_COUNT = 10;
    
    private static final int DEFAULT_PRIORITY = 5;
    
    private Set[] sets;
    
    /**
     * Bumped on each add, addAll and clear, even when nothing changes; an iterator that sees a
     * different value throws ConcurrentModificationException.
     */
    transient volatile int modCount;
    
    public PrioritySet() {
        this(DEFAULT_PRIORITY_COUNT);
    }
    
    public PrioritySet(int priorityCount) {
        if (priorityCount <= 0) {
            throw new IllegalArgumentException("Illegal priority count: " + priorityCount);
        }
        sets = new HashSet[priorityCount];
    }
    
    @Override
    public int size() {
        int size = 0;
        for( int i = 0; i < sets.length; i++ ) {
            if (sets[i] != null) {
                size += sets[i].size();
            }
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        boolean isEmpty = true;
        int i = 0;
        while (isEmpty && i < sets.length) {
            if (sets[i] != null) {
                isEmpty = sets[i].isEmpty();
            }
            i++;
        }
        return isEmpty;
    }
    
    @Override
    public boolean contains(Object o) {
        boolean contains = false;
        int i = 0;
        while (!contains && i < sets.length) {
            if (sets[i] != null) {
                contains = sets[i].contains(o);
            }
            i++;
        }
        return contains;
    }

    @Override
    public Iterator iterator()
    {
      return new Iterator()
      {
        // Starts at the top level; tempIter is null while that level has no set.
        int priority = sets.length - 1;
        int count = 0;
        int size = size();
        int expectedModCount = modCount;
        int lastRet = -1;
        Iterator tempIter = (sets[priority] == null)
                                ? null
                                : sets[priority].iterator();

        private final void checkForComodification()
        {
          if (modCount != expectedModCount) {
            throw new ConcurrentModificationException();
          }
        }

        @Override
        public boolean hasNext()
        {
          // Compares the elements returned so far with a fresh size(), so hasNext turns false once
          // every level has been drained.
          return (count != size());
        }

        @Override
        public Object next()
        {
          Object obj = null;

          // Drains the current level, then steps down one level at a time, skipping null slots.
          // For example, with only level 5 holding {a}, the first call moves from 9 down to 5 and
          // returns a. Going below level 0 means nothing is left.
          while (true) {
            if ((tempIter != null) && (tempIter.hasNext())) {
              obj = tempIter.next();
              checkForComodification();
              // A non-negative lastRet allows exactly one remove after this next.
              lastRet = (count++);
              return obj;
            } else if (--priority < 0) {
              checkForComodification();
              throw new NoSuchElementException();
            } else if (sets[priority] == null) {
              tempIter = null;
            } else {
              tempIter = sets[priority].iterator();
            }
          }
        }

        @Override
        public void remove()
        {
          if (lastRet == -1)
            throw new IllegalStateException();
          checkForComodification();

          // Removes through the level's own iterator, so the element leaves that HashSet. count
          // drops by one so that hasNext still matches the smaller size().
          tempIter.remove();
          count -= 1;
          lastRet = -1;
          expectedModCount = modCount;
        }
      };
    }
    
    @Override
    public Object[] toArray() {
        throw(new RuntimeException("Not yet implemented"));
    }
    
    @Override
    public Object[] toArray(Object[] a) {
        throw(new RuntimeException("Not yet implemented"));
    }
    
    @Override
    public boolean add(Object o) {
        return add(o, DEFAULT_PRIORITY);
    }
    
    @Override
    public boolean remove(Object o) {
        throw(new RuntimeException("Not yet implemented"));
    }
    
    @Override
    public boolean containsAll(Collection c) {
        throw(new RuntimeException("Not yet implemented"));
    }

    @Override
    public boolean addAll(Collection c) {
        return addAll(c, DEFAULT_PRIORITY);
    }

    @Override
    public boolean retainAll(Collection c) {
        throw(new RuntimeException("Not yet implemented"));
    }

    @Override
    public boolean removeAll(Collection c) {
        throw(new RuntimeException("Not yet implemented"));
    }

    @Override
    public void clear() {
        // Clears each level's contents but keeps the HashSet objects in their slots.
        modCount++;
        int length = sets.length;
        for( int i = 0; i < length; i++ ) {
            if (sets[i] != null) {
                sets[i].clear();
            }
        }
    }
    
    public boolean addAll(Collection c, int priority) {
        if (priority < 0 || priority >= sets.length) {
            throw(new IllegalArgumentException("Illegal priority : " + priority));
        }

        // The level's HashSet is created on first use, before the elements are added.
        if (sets[priority] == null) {
            sets[priority] = new HashSet();
        }
        modCount++;
        return sets[priority].addAll(c);
    }
    
    public boolean add(Object o, int priority) {
        if (priority < 0 || priority >= sets.length) {
            throw(new IllegalArgumentException("Illegal priority : " + priority));
        }
        
        if (sets[priority] == null) {
            sets[priority] = new HashSet();
        }
        
        modCount++;
        return sets[priority].add(o);
    }

}
