/**
 * Empty public class with no fields or methods yet.
 */
public class Complementary {

}
