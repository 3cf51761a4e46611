/*
 * Declares an empty public class with no fields, methods or state.
 */
package UpdateManager;

public class UpdateManager {

}
