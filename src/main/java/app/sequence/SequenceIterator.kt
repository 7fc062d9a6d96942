package app.sequence

import br.com.cymera.crianca.responsavel.MultiActionSupplier

class SequenceIterator<T : Any>(private val source: SequenceSource<T>) : Iterator<T> {
    private var nextValue: Any? = null
    // -2 = ainda nao buscou o primeiro, -1 = precisa buscar o proximo, 0 = acabou, 1 = ha valor pronto
    private var state = -2

    private fun fetchNext() {
        // The first fetch takes the seed supplier. Each later one derives the next value from the
        // previous one through o7.h.q.b. A null ends the sequence.
        nextValue = if (state == -2) (source.seedFunction as MultiActionSupplier).get() else o7.h.q.b(nextValue!!)
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        // Fetches only when no value is ready, so repeated hasNext calls do not advance the
        // sequence.
        if (state < 0) {
            fetchNext()
        }
        return state == 1
    }

    override fun next(): T {
        if (state < 0) {
            fetchNext()
        }
        if (state == 0) throw NoSuchElementException()
        @Suppress("UNCHECKED_CAST")
        val result = nextValue as T
        // The returned value stays in nextValue, because the next fetch derives from it.
        state = -1
        return result

    }
}
