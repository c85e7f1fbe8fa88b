package functions;

/** appendElement's transform: the text to append for an element. */
public interface ElementMapper {
    CharSequence invoke(Object element);
}
