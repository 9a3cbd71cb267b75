package com.tibco.pof.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of SearchableCollection instances.  A SearchableCollectionIterator supplied
 * by a derived class is used as a source of SearchableCollection instances.  Each
 * such collection is searched with the SearchData and the resulting collection
 * of SearchedObjects is then searched.
 */
public abstract class CompositeSearchableCollection implements SearchableCollection {
    /**
     * When set, objects with an ID already returned are skipped across all member collections.
     */
    protected boolean mAvoidDups;
    protected List mCollectedIds;

    public CompositeSearchableCollection() {
        this(false);
    }

    public CompositeSearchableCollection(boolean avoidDups) {
        // The ID list lives on the collection, not the iterator, so IDs persist across separate
        // search() calls on the same instance.
        mCollectedIds = new HashList();
        mAvoidDups = avoidDups;
    }

    /**
     * Template method to get a SearchableCollectionIterator for this composite.
     */
    abstract public SearchableCollectionIterator getSearchableCollectionIterator();

    /**
     * Could occur during the search of a possised and/or the searchableCollection's
     * iterator.getting the SearchableCollection from the SearchableCollectionIterator has any exception.
     *
     * This basically requires a template method in a derived class to do logging.
     */
    abstract public void logException(Exception e);

    public Iterator search(SearchData searchData) throws Exception {
        return new CompositeSearchIterator(getSearchableCollectionIterator(), searchData);
    }

    class CompositeSearchIterator implements StreamingIterator {
        protected SearchableCollectionIterator mSearchableCollectionIter;
        protected SearchData mSearchData;

        protected Iterator mCurrSearchIter = null;
        protected Object mNextObj = null;

        /**
         * Advances to the first collection whose search succeeds; failures are logged and skipped.
         * Throws the last exception only if every collection failed, and leaves no current
         * iterator if there were none.
         */
        public CompositeSearchIterator(SearchableCollectionIterator searchableCollectionIter, SearchData searchData) throws Exception {
            mSearchableCollectionIter = searchableCollectionIter;
            mSearchData = searchData;
            Exception ex = null;

            boolean haveAtLeastOneGoodIter = false;
            while (!haveAtLeastOneGoodIter && mSearchableCollectionIter.hasNext()) {
                try {
                    SearchableCollection searchable = mSearchableCollectionIter.next();
                    mCurrSearchIter = searchable.search(mSearchData);
                    haveAtLeastOneGoodIter = true;
                } catch (Exception e) {
                    ex = e;
                    logException(e);
                }
            }
            if (!haveAtLeastOneGoodIter && ex != null)
                throw ex;
        }

        // hasNext either is looking part-way through a search iterator or finds
        // the next search iterator if the current one is exhausted.  This involves
        // a lookahead which is complicated by the implications of using hashList.
        public boolean hasNext() {
            // If that last search is a good one, just return it.
            if (mCurrSearchIter != null && getCurrSearchIterHasNext()) {
                return true;
            }

            // We have a null or exhausted current search so we need to release it
            // and get a new one.  Will stop when out of SearchableCollections.
            release();
            boolean foundNext = false;
            // A failed search is logged and the loop tries the next collection, so one bad
            // collection does not end the iteration.
            while (!foundNext) {
                try {
                    if (mSearchableCollectionIter.hasNext()) {
                        SearchableCollection nextSearchCollection = mSearchableCollectionIter.next();
                        mCurrSearchIter = nextSearchCollection.search(mSearchData);
                        foundNext = true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
            // Recursion handles the case where the new search returns nothing or only duplicates.
            return hasNext();
        }

        /**
         * Looks ahead one element into mNextObj. Duplicates are dropped and the lookup repeats;
         * only SearchedObject results take part in duplicate checks.
         */
        protected boolean getCurrSearchIterHasNext() {
            if (mNextObj != null) {
                return true;
            }

            if (mCurrSearchIter.hasNext()) {
                mNextObj = mCurrSearchIter.next();
                if (mAvoidDups && mNextObj instanceof SearchedObject) {
                    Object objID = ((SearchedObject) mNextObj).getID();
                    if (!mCollectedIds.contains(objID)) {
                        mCollectedIds.add(objID);
                        return true;
                    }
                    mNextObj = null;
                    // Recursion depth grows with the run of consecutive duplicates.
                    return getCurrSearchIterHasNext();
                }
                return true;
            } else {
                mNextObj = null;
                return false;
            }
        }

        /**
         * Unlike the message suggests, next() calls hasNext itself, so prior calls are not
         * required; it throws only when no elements remain.
         */
        public Object next() {
            if (hasNext()) {
                Object retval = mNextObj;
                mNextObj = null;
                // will set mNextObj if it finds one...
                getCurrSearchIterHasNext();
                return retval;
            } else {
                throw new RuntimeException("hasNext must be called before next() in CompositeSearchIterator.");
            }
        }

        public SearchData getSearchData() {
            return mSearchData;
        }

        public void remove() {
            throw new UnsupportedOperationException("CompositeSearchIterator.remove");
        }

        public void release() {
            if (mCurrSearchIter != null) {
                if (mCurrSearchIter instanceof StreamingIterator) {
                    ((StreamingIterator) mCurrSearchIter).release();
                }
            }
        }

        public void finalize() {
            release();
        }
    }

    //=============================================================================================================
    // inner interface(s)
    //=============================================================================================================
    public interface SearchableCollectionIterator {
        boolean hasNext();

        SearchableCollection next();

        void remove();
    }

    //=============================================================================================================
    // Test classes
    //=============================================================================================================
    static class TestCompositeSearchableList extends CompositeSearchableCollection {
        protected List mCompositeList;

        public TestCompositeSearchableList(List compositeList, boolean avoidDups) {
            super(avoidDups);
            mCompositeList = compositeList;
        }

        public SearchableCollectionIterator getSearchableCollectionIterator() {
            return new TestSearchableCollectionIterator(mCompositeList);
        }

        static class TestSearchableCollectionIterator implements SearchableCollectionIterator {
            Iterator mIter;

            TestSearchableCollectionIterator(List collections) {
                mIter = collections.iterator();
            }

            public boolean hasNext() {
                return mIter.hasNext();
            }

            public SearchableCollection next() {
                return (SearchableCollection) mIter.next();
            }

            public void remove() {
                mIter.remove();
            }
        }

        public void logException(Exception e) {
            System.out.println("Log: " + e);
        }
    }

    static class TestSearchableArrayList extends ArrayList implements SearchableCollection {
        public Iterator search(SearchData searchData) throws Exception {
            Iterator iter = iterator();
            String pattern = ((TestSearchPatternData) searchData).getSearchPattern();
            List found = new ArrayList();

            while (iter.hasNext()) {
                TestSearchedObject obj = (TestSearchedObject) iter.next();
                String obsObj = (String) obj.getObject();
                if (pattern == null || obsObj.indexOf(pattern) != -1) {
                    found.add(obj);
                }
            }
            return found.iterator();
        }
    }

    static class TestSearchPatternData implements SearchData {
        protected String mSearchPattern;

        public TestSearchPatternData(String searchPattern) {
            setSearchPattern(searchPattern);
        }

        public String getSearchPattern() {
            return mSearchPattern;
        }

        public void setSearchPattern(String searchPattern) {
            mSearchPattern = searchPattern;
        }
    }

    static class TestSearchedObject implements SearchedObject {
        protected Object mId;
        protected Object mObj;

        TestSearchedObject(Object id, Object obj) {
            mId = id;
            mObj = obj;
        }

        public Object getID() {
            return mId;
        }

        public Object getObject() {
            return mObj;
        }

        public String toString() {
            return getObject().toString();
        }
    }

    /**
     * Sample run with duplicate ID "11" in the first two lists; with avoidDups set, "Eleven"
     * prints once.
     */
    public static void main(String[] args) throws Exception {
        List arrList1 = new TestSearchableArrayList();
        arrList1.add(new TestSearchedObject("1", "One"));
        arrList1.add(new TestSearchedObject("2", "Two"));
        arrList1.add(new TestSearchedObject("11", "Eleven"));
        arrList1.add(new TestSearchedObject("3", "Three"));

        List arrList2 = new TestSearchableArrayList();
        arrList2.add(new TestSearchedObject("11", "Eleven"));
        arrList2.add(new TestSearchedObject("12", "Twelve"));
        arrList2.add(new TestSearchedObject("13", "Thirteen"));

        List arrList3 = new TestSearchableArrayList();
        arrList3.add(new TestSearchedObject("21", "TwentyOne"));
        arrList3.add(new TestSearchedObject("22", "ThwentyTwo"));
        arrList3.add(new TestSearchedObject("23", "TwentyThree"));

        List arrList4 = new TestSearchableArrayList();
        arrList4.add(new TestSearchedObject("21", "TewntyOne"));

        List arrList5 = new TestSearchableArrayList();
        arrList5.add(new TestSearchedObject("31", "ThirtyOne"));

        List compList = new ArrayList();
        compList.add(arrList1);
        compList.add(arrList2);
        compList.add(arrList3);
        compList.add(arrList4);
        compList.add(arrList5);

        TestCompositeSearchableList compSearchList = new TestCompositeSearchableList(compList, true);

        Iterator searchIter = compSearchList.search(new TestSearchPatternData(null));

        while (searchIter.hasNext()) {
            System.out.println(searchIter.next());
        }
    }
}
