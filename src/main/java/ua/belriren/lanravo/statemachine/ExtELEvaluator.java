package ua.belriren.lanravo.statemachine;

import org.apache.commons.scxml.Context;
import org.apache.commons.scxml.SCXMLExpressionException;
import org.apache.commons.scxml.env.SimpleErrorReporter;
import org.apache.commons.scxml.env.jsp.ELEvaluator;

/**
 * Extension of the EL evaluator that evaluates expressions in the parent of
 * the given context.
 * @see org.apache.commons.scxml.env.jsp.ELEvaluator
 *
 */
public class ExtELEvaluator extends ELEvaluator {

	public ExtELEvaluator(ScxmlFunctionMapper functionMapper,
			MMIEventDispatcher eventdispatcher, SimpleErrorReporter simpleErrorReporter) {
	}

	ExtELEvaluator(ScxmlFunctionMapper fMapper) {
		super(fMapper);
	}

	/**
	 * @see org.apache.commons.scxml.env.jsp.ELEvaluator
	 */
	@Override
	public Object eval(Context ctx, String expr)
			throws SCXMLExpressionException {
		// Expressions are evaluated against the parent of the given context, so variables defined
		// only in ctx itself are not visible to them.
		return super.eval(ctx.getParent(), expr);
	}

}
