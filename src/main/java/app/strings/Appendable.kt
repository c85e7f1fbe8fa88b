package app.strings

import functions.ElementMapper

/** Appends element as transform maps it, or as itself when there is no transform (as joinTo does). */
fun appendElement(out: Appendable, obj: Any?, transform: ElementMapper?) {
    when {
        transform != null -> out.append(transform.invoke(obj))
        obj is CharSequence? -> out.append(obj)
        obj is Char -> out.append(obj)
        else -> out.append(obj.toString())
    }
}
