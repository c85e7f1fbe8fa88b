package app.strings

import functions.ElementMapper

/** Appends element as transform maps it, or as itself when there is no transform (as joinTo does). */
fun appendElement(out: Appendable, element: Any?, transform: ElementMapper?) {
    when {
        transform != null -> out.append(transform.invoke(element))
        element is CharSequence? -> out.append(element)
        element is Char -> out.append(element)
        else -> out.append(element.toString())
    }
}
