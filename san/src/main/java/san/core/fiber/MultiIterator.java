/*
 * Chains up to ten collections into one Iterable: add registers them in order, and each iterator()
 * call takes a fresh iterator from every collection, resets the position and returns the same
 * shared chained iterator. That iterator walks the collections in the order added, and remove acts
 * on the collection currently being walked, so only one iteration can be in progress at a time.
 */
package san.core.fiber;

import java.util.Collection;
import java.util.Iterator;

public class MultiIterator<E> implements Iterable<E> {

    private static final int MAX_SIZE = 10;

    private final Iterator<E> iterator;

    private final Collection<E>[] collectionArray = new Collection[MAX_SIZE];
    private final Iterator<E>[] iteratorArray = new Iterator[MAX_SIZE];

    private int size = 0;
    private int currentIndex = 0;

    public MultiIterator() {
        iterator = new Iterator<E>() {

            @Override
            public boolean hasNext() {
                // Skips exhausted collections; next() does not, so it relies on a preceding
                // hasNext() to land on a collection that still has elements.
                while (currentIndex < size && !iteratorArray[currentIndex].hasNext()) {
                    currentIndex++;
                }
                return currentIndex < size;
            }

            @Override
            public E next() {
                return iteratorArray[currentIndex].next();
            }

            @Override
            public void remove() {
                iteratorArray[currentIndex].remove();
            }
        };
    }

    public MultiIterator<E> add (Collection<E> collection) {
        if (size == MAX_SIZE) {
            throw new RuntimeException("Multi iterator max size reached");
        }
        collectionArray[size] = collection;
        size++;
        return this;
    }

    @Override
    public Iterator<E> iterator() {
        for (int i = 0; i < size; i++) {
            iteratorArray[i] = collectionArray[i].iterator();
        }
        currentIndex = 0;
        return iterator;
    }
}
