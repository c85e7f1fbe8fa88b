package app.strings;

/** The base StringFacade extends; it adds nothing. */
public class StringUtilsBase {
}
