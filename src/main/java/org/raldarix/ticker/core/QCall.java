/*
 * Wraps a reflective method call on a target object or class; the call can run at once or be
 * queued on a Ticker. The allowed method names or Async aliases are set at construction or by
 * redefine. args then picks every allowed method whose parameter count and types fit the arguments
 * and stores them in toCall. exec invokes the chosen methods on the target, and the queue variants
 * hand the call to its Ticker, which calls exec later on the ticker's thread.
 */
package org.raldarix.ticker.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.util.backend.Utils;

public class QCall extends QStaticCall {

	protected Class<?> targetClass;
	protected Object target;
	protected Ticker ctx;
	protected Object[] args;
	
	protected HashSet<String> allowedMethods = new HashSet<String>(1);
	/**
	 * Holds the methods chosen by the last args call; its monitor also serializes args, exec and
	 * toString.
	 */
	protected HashSet<Method> toCall = new HashSet<Method>(1);

    /**
     * When true, args throws if no method matches; when false, it returns null instead.
     */
    private boolean safeFetching = true;
	
	protected QCall(QCall q) {
		super();
		this.ctx = q.ctx;
		this.target = q.target;
		this.targetClass = q.targetClass;
		
		// The argument array is copied, but its objects are shared. Neither the enabled flag nor
		// safeFetching is copied, so a clone starts enabled with safe fetching on.
		if (q.args != null)
			this.args = new ArrayList<Object>(Arrays.asList(q.args)).toArray();
		else
			this.args = null;
		this.toCall.addAll(q.toCall);
		this.delay(q.getDelay());
		this.allowedMethods.addAll(q.allowedMethods);
	}
	
	public QCall(Ticker context) {
		super();
		ctx = context;
	}	
	
	public QCall(Ticker context, Class<?> target, String ... methods) {
		super();
		ctx = context;
		// When built from a Class, the target is the Class object itself. Method.invoke ignores it
		// for static methods, but an instance method invoked on it fails.
		this.target = target;
		targetClass = target;
		
		if (methods.length > 0) {
			allowedMethods.addAll(Arrays.asList(methods));
		} else {
			// With no names given, every declared method is allowed, under its Async alias if it
			// has one and under its own name otherwise.
			for (Method meth : target.getDeclaredMethods()) {
				Async async = meth.getAnnotation(Async.class);
				if (async != null)
					allowedMethods.add(async.alias());
				else
					allowedMethods.add(meth.getName());
			}
		}
	}
	
	public QCall(Ticker context, Object target, String ... methods) {
		this(context, target.getClass(), methods);
		this.target = target;
	}

    public void redefine(Ticker context, Object target, String ... methods) {
        redefine(context, target.getClass(), methods);
        this.target = target;
    }

    public void redefine(Ticker context, Class<?> target, String ... methods) {
        ctx = context;
        this.target = target;
        targetClass = target;

        // Given names replace the allowed set; with none, the declared names are added to the
        // existing set, which is not cleared.
        if (methods.length > 0) {
            allowedMethods.clear();
            allowedMethods.addAll(Arrays.asList(methods));
        } else {
            for (Method meth : target.getDeclaredMethods()) {
                Async async = meth.getAnnotation(Async.class);
                if (async != null)
                    allowedMethods.add(async.alias());
                else
                    allowedMethods.add(meth.getName());
            }
        }
    }
	
	public String [] getAllowedMethods() {
		// The array is filled from the end in HashSet order, so the order of the result is not
		// defined.
		String [] methods = new String[allowedMethods.size()];
		int sz = allowedMethods.size();
		
		for (String m : allowedMethods) {
			methods[--sz] = m;
		}
		
		return methods;
	}
	
	public QCall delay(int ms) {
		return (QCall) super.delay(ms);
	}
	
	public Object getTarget() {
		return target;
	}

    public QCall target(Class<?> newTarget) {
        // A QCall made with only a context has no target and cannot be retargeted; neither
        // overload resets allowedMethods or toCall.
        if (this.target == null)
            throw new RuntimeException("Can't set target to dummy QCall:\n" + this);

        target = newTarget;
        targetClass = newTarget;
        return this;
    }

	public QCall target(Object newTarget) {
        target(newTarget.getClass());
		target = newTarget;
		return this;
	}
	
	public QCall args(Object ... newArgs) {
		synchronized (toCall) {
			toCall.clear();

			// Holds one entry of candidate types per argument, compared by position with each
			// method's parameter types.
			Class <?>[][] types = Utils.fetchAllTypes(newArgs);
			List<Method> methods = fetchPermissedMethods();

			// Every matching method is kept, not just the first. For example, args() with no
			// arguments keeps each allowed method that takes no parameters, such as
			// Ticker.interrupt.
			methodLoop:
			for(Method method : methods) {
				// types of parameters of current method
				Class <?> [] argTypes = Utils.replacePrimitives(method.getParameterTypes());
				if (argTypes.length != types.length) continue; // skip if argument counts are different 

				// skip the method if any parameter type doesn't match its argument
				for (int i = 0; i < argTypes.length; i ++)
					if (!Utils.matchAny(argTypes[i], types[i])) continue methodLoop;

				method.setAccessible(true);
				toCall.add(method);
			}

			args = newArgs;
			if (toCall.isEmpty())
                if (isSafeFetching())
				    throw new RuntimeException(String.format("Given arguments aren't match any appropriate method:\n%s", this));
                else
                    return null;

			return this;
		}
	}
	
	protected List<Method> fetchPermissedMethods() {
		List<Method> methods = new LinkedList<Method>();
		
		// Public methods, inherited ones included, are searched first. Declared methods, private
		// ones included but not inherited ones, are searched only if no public method matched.
		final Method[] pmethods = targetClass.getMethods(); // all public methods
		for (Method meth : pmethods) {
		    Async async = meth.getAnnotation(Async.class);
            if (async != null && allowedMethods.contains(async.alias()))
                methods.add(meth);
            else if (allowedMethods.contains(meth.getName()))
				methods.add(meth);
		}

		if (methods.isEmpty()) {
			final Method[] dmethods = targetClass.getDeclaredMethods(); // all methods, even private
			for (Method meth : dmethods) {
				Async async = meth.getAnnotation(Async.class);
				if (async != null && allowedMethods.contains(async.alias()))
					methods.add(meth);
				else if (allowedMethods.contains(meth.getName()))
					methods.add(meth);
			}
		}
		return methods;
	}
	
	public Object [] getArgs() {
		return args;
	}

    public QCall queue(Ticker context) {
        context.queue(this);
        return this;
    }

	public QCall queue() {
		if (getContext() == null)
			throw new IllegalStateException("context was not set before you call queue on QCall");

		// A call that never received arguments is resolved for zero arguments before it is queued.
		if (args == null) args();
		return (QCall) super.queue(ctx);
	}

    public QCall queue(final int delay) {
        if (getContext() == null)
            throw new IllegalStateException("context was not set before you call queue on QCall");

        if (args == null) args();
        return delay(delay).queue(ctx);
    }
	
	public QCall queue(Object ... args) {
		if (getContext() == null)
			throw new IllegalStateException("context was not set before you call queue on QCall");
		
		// With safeFetching off, a call whose arguments matched nothing is still queued; its exec
		// then invokes nothing and returns null.
		args(args);
		return queue();
	}

    public QCall queue(int delay, Object ... args) {
        if (getContext() == null)
            throw new IllegalStateException("context was not set before you call queue on QCall");

        args(args);
        return queue(delay);
    }
	
	public QCall context(Ticker newContext) {
		ctx = newContext;
		return this;
	}
	
	public Ticker getContext() {
		return ctx;
	}		
	
	@Override
	public QCall clone() {
		return new QCall(this);
	}
	
	public static void exec(QCall qcall) {
		// A positive delay sends the call to its Ticker; otherwise it runs at once on the calling
		// thread.
		if (qcall.getDelay() > 0)
			qcall.queue();
		else
			qcall.exec();
	}
	
	@Override
	public Object exec() {
		// A call without a target does nothing and returns null.
		if (target != null) {
			if (args == null) args();
			Method method = null;
            Object result = null;

			try {
                synchronized (toCall) {
                    // If several methods matched, each is invoked in HashSet order and only the
                    // last result is returned.
                    for (Method m : toCall) {
                        method = m;
                        result = method.invoke(target, args);
                    }

                    return result;
                }
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("\nInvoke failed - illegal argument\n\n" + "Target: " + target + "\nMethod: " + method.getName() + "\nArguments: " + args + "\nMessage: " + e.getMessage());
			} catch (IllegalAccessException e) {
				throw new RuntimeException("\nInvoke failed\nTarget method inaccessible\n\n" + "Target: " + target + "\nMethod: " + method.getName() + "\nMessage: " + e.getMessage());
			} catch (InvocationTargetException e) {
				throw new RuntimeException("\nInvoke failed - target method threw an exception\n" + "Cause: " + e.getCause() + "\nTarget: " + target + "\nMethod: " + method.getName() + "\nMessage: " + e.getCause().getMessage());
			}
		}	
		
		return null;
	}
	
	@Override
	public String toString() {
		String s;
        StringBuilder argsBuilder = new StringBuilder();

        if (this.args != null) {
			for (Object arg : args) {
				argsBuilder.append(arg.toString() + "; ");
			}
        } else {
            argsBuilder.append("<null>");
        }
		
		synchronized (toCall) {
            s = String.format("\n---------------------------\n" +
                    "QCall description:\n" +
                    "context: %s\n" +
                    "target class: %s\n" +
                    "arguments: %s\n" +
                    "appropriate method(s): %s\n" +
                    "all allowed methods: %s\n" +
                    "---------------------------\n",
                    ctx, targetClass, argsBuilder.toString(), toCall, allowedMethods);
		}
		
		return s;
	}

    public void setSafeFetching(boolean safeFetching) {
        this.safeFetching = safeFetching;
    }

    public boolean isSafeFetching() {
        return safeFetching;
    }
}
