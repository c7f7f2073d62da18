package ch.melvorio.wikicommonsanalysis.util

fun <T> MutableMap<T, Int>.inc(key: T) {
    // A missing key counts from zero, so the first call stores 1.
    this[key] = (this[key] ?: 0) + 1
}

// All pairs of distinct elements, each pair ordered ascending.
fun <T: Comparable<T>> Collection<T>.permutations() = toSet().sorted().let { set ->
    set.flatMap { value ->
        set.mapNotNull { if (value < it) value to it else null }
    }.toSet()
}
