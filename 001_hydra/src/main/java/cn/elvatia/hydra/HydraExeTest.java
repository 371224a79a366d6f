package cn.elvatia.hydra;

import org.junit.Assert;
import org.junit.Test;

/**
 * Asserts a constant, so this test passes regardless of program state.
 */
public class HydraExeTest {

	@Test
	public void shouldAnswerWithTrue()
	{
		Assert.assertTrue( true );
	}
}
