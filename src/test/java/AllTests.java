import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * One launch of the game serves every test, so they run in this order: the launch first, exit
 * last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, MenuScreensTest.class, PlayTest.class, InGameMenuTest.class, ExitTest.class})
public class AllTests {
}
