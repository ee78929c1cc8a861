/*
 * Runs a sequence of manual checks of the ticker library from main. Most tests build delayed QCall
 * objects, listeners, properties, channels or expectations, queue them, and then block in run of
 * the shared static ticker. Each of those tests queues a call to that ticker's interrupt, and the
 * next test starts only after run ends. testQProperty works synchronously, and testFutureAwaiter
 * and testConditionAwaiter block through Util.waitForCondition instead. Results appear only as
 * console output, with elapsed times taken from System.currentTimeMillis.
 */
package org.raldarix.ticker.test;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.QStaticCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.Channel;
import org.raldarix.ticker.util.Expectation;
import org.raldarix.ticker.util.Expectations;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Property;
import org.raldarix.ticker.util.Util;

/** DEV TEST */
public class Test extends UpTest {
	public static final String ALIASED_METHOD = "aliased";
	
	/**
	 * Last timestamp seen by testmeth1, truncated to int; only differences are printed, and those
	 * stay correct for spans well under 2^31 milliseconds.
	 */
	static int time;
	/**
	 * Shared ticker that most tests run on the main thread, each one queuing a call to its
	 * interrupt.
	 */
	static Ticker ticker = new Ticker();
	static Expectations expects = new Expectations();
	
	/**
	 * A property whose value is a setter QCall of another property, read out as a getter QCall;
	 * testQProperty looks up a property under this field's name.
	 */
	private static QCall testProperty2 = Property.property(Property.property(true).setter(true)).getter();
	
	public static void main(String[] args) throws CloneNotSupportedException {
		
		// Sets the baseline for testmeth1's elapsed-time output.
		time = (int)System.currentTimeMillis();
		
		testHiExp();
		testAfter();
		testFutureAwaiter();
		testAliased();
		testQProperty();
		testRootMethod();
		testExpectations();
		genericTest();
		testChannels();
		testOverride();
		testQPCall();
		testCondition();
		testLinked();
		testConditionAwaiter();
		
		System.out.println("\ncomplete");
	}
	
	public static void testHiExp() {
		System.out.println("\ntestHiExp()\n");
		
		Expectation exp = Expectation.expectation();
		
		Property prop = Property.property(false);
		QCall getter = prop.getter();
		QCall setter = prop.setter(true);
		
		// The checker call carries a 4000 delay and the setter is queued at 3000, so the value
		// flips before that span is over; the listeners print which outcome fired and when.
		exp.setChecker(getter.delay(4000), 50);
		setter.queue(3000);
		
		final long t = System.currentTimeMillis();
		
		// Both listeners interrupt the shared ticker, so the test ends whichever way the
		// expectation finishes.
		Listener successListener = new Listener() {
			@Override
			public void onListen() {
				System.out.println("success after: "+(System.currentTimeMillis()-t));
				ticker.interrupt();
			}
		};
		
		Listener expireListener = new Listener() {
			@Override
			public void onListen() {
                System.out.println("expire after: "+(System.currentTimeMillis()-t));
                ticker.interrupt();
			}
		};
		
		exp.setOnSuccess(successListener);
		exp.setOnExpire(expireListener);
		
		ticker.run();
	}
	
	public static void testQProperty() {
		System.out.println("\n\ntestQProperty()");
		
		// A property bound by name to Test's testProperty; setting it back to false at the end
		// matters for testExpectations, which waits for it to become true.
		Property p = Property.property(Test.class, "testProperty");
		System.out.println(String.format("property current value: %s", p.get()));
		System.out.println("resetting property");
		p.set(true);
		System.out.println(String.format("property current value: %s", p.get()));
		
		p.set(false);
		
		p = Property.property(true);
		System.out.println(String.format("custom property current value: %s", p.get()));
		System.out.println("resetting custom property");
		p.set(false);
		System.out.println(String.format("custom property current value: %s", p.get()));
		
		p = Property.property(Test.class, "time");
		
		// Custom exists only to offer an int field named time, the same name Test uses, for
		// p.target.
		class Custom {
			int time = 8;
		}
		
		p.target(new Custom());
		
		p.set(100500);
		System.out.println(String.format("target reset: new time: %d", p.get()));
		
		p = Property.property(Test.class, "testProperty2");
		p.set(Property.property(true).setter(true));
	}
	
	/**
	 * Static setter for testProperty, invoked by name from testExpectations.
	 */
	public static void setTestProperty(boolean f) {
		testProperty = f;
	}
	
	public static void testExpectations() {
		System.out.println("\n\ntestExpectations()");
		
		// Overloads onListen for Integer and String instead of overriding the no-argument form;
		// onSuccess.args(tag) later supplies the String.
		Listener onSuccess = new Listener() {
			public void onListen(Integer key) {
				System.out.println("success: "+key);
			}
			
			public void onListen(String key) {
				System.out.println("success: "+key);
			}
		};
		
		Listener onExpire = new Listener() {
			@Override
			public void onListen() {
				System.out.println("expired");
			}
		};
		
		Property property = Property.property(Test.class, "testProperty");
		String tag = "tag";
		
		int exp = expects.expect(150+10, 7000, property, onSuccess, onExpire);
		// relink must return null here; a non-null result aborts the test with the exception
		// below.
		if (expects.relink(exp, tag) != null) {
			throw new RuntimeException("Существующая задача была отключена и заменена");
		}
		
		onSuccess.args(tag);
		
		// Queued at 3000: sets testProperty to true, with the interrupt call carrying its own
		// delay of 500.
		Util.bind(
			Util.QCall(Test.class, "setTestProperty").args(true),
			Util.QCall((Object) ticker, "interrupt").delay(500)
		).queue(3000);
		
		ticker.run();
	}
	
	public static void testChannels() {
		System.out.println("\n\ntestChannels()");
		
		Listener lis1 = new Listener() {
			
			@Override
			public void onListen() {
				System.out.println("listener 1 called");
			}
			
			public void onListen(int kek) {
				System.out.println("listener 1 (kek) called");
			}
		},
		lis2 = new Listener() {
			
			@Override
			public void onListen() {
				System.out.println("listener 2 called");
			}
			
			public void onListen(int kek) {
				System.out.println("listener 2 (kek) called");
			}
		};
		
		Listener lis3 = new Listener(ticker, "onListen") {
			
			public void onListen(float f) {
				System.out.println("listener 3 (float) called");
			}
			
		};
		
		// All three listeners subscribe to the channel snm; the four transmissions pass no
		// argument, an int, a float and a String, matching the different onListen overloads.
		Channel.channel("snm").subscribe(lis1, lis2, lis3);
		
		Channel.channel("snm").transmitDynamic();
		Channel.channel("snm").transmitDynamic(100500);
		Channel.channel("snm").transmitDynamic(100500F);
		Channel.channel("snm").transmitDynamic("snmko");
		
		// The interrupt is queued after the four transmissions.
		Util.QCall((Object) ticker, "interrupt").queue();
		
		ticker.run();
	}
	
	public static void testQPCall() {
		System.out.println("\n\ntestQPCall()");
		
		// A single QCall naming two methods, testmeth1 and testmeth4, delayed by 1200.
		QCall qpcall = Util.QCall(Test.class, "testmeth1", "testmeth4").delay(1200);
		
		Util.bind(qpcall, Util.QCall((Object) ticker, "interrupt")).queue();
		
		ticker.run();
	}
	
	public static void testOverride() {
		System.out.println("\ntestOverride()");
		
		// The anonymous QStaticCall overrides exec directly instead of naming a method, and
		// returns null because it has no result.
		QStaticCall qcall = new QStaticCall() {
			
			@Override
			public Object exec() {
				testmeth1();
				ticker.interrupt();
				
				return null;
			}
			
		}.delay(1200);
		
		qcall.queue(ticker);
		ticker.run();
		
	}
	
	/**
	 * Prints the milliseconds since the previous call, or since main began, and moves the baseline
	 * forward.
	 */
	public static void testmeth1() {
		int current = (int)System.currentTimeMillis();
		System.out.printf("testmeth1: %d\n", current-time);
		time = current;
	}
	
	public static Boolean testmeth2(Integer i) {
		System.out.println("testmeth2: "+i);
		return false;
	}
	
	public static Boolean testmeth3(Boolean bool) {
		System.out.println("testmeth3: "+bool);
		return bool;
	}
	
	public static boolean testmeth4() {
		System.out.println("testmeth4");
		return true;
	}
	
	public static void testLinked() {
		System.out.println("\n\ntestLinked()");
		
		QCall q1 = Util.QCall(Test.class, "testmeth4").delay(2000);
		QCall q2 = Util.QCall(Test.class, "testmeth3").delay(2000);
		QCall q3 = Util.QCall(Test.class, "testmeth2").args(9000).delay(1000);
		QCall q4 = Util.QCall(Test.class, "testmeth3").delay(1000);
		QCall q5 = Util.QCall(Test.class, "testmeth1").delay(1000);
		
		// q5 is bound to the interrupt so that the last link of the chain stops the ticker.
		q5 = Util.bind(q5, Util.QCall((Object) ticker, "interrupt"));
		
		Util.linkedCalls(q1, q2, q3, q4, q5).queue();
		ticker.run();
	}
	
	public static void testConditionAwaiter() {
		System.out.println("\n\ntestAwaiter()");
		
		final long t = System.currentTimeMillis();
		
		// canIProceed turns true only after more than 3000 ms have passed since t, so
		// waitForCondition cannot finish sooner; testmeth1 then prints the elapsed time.
		Util.waitForCondition(
			new Listener("canIProceed") {
				public boolean canIProceed() {
					boolean ret;
					if (System.currentTimeMillis()-t > 3000) {
						ret = true;
					} else {
						ret = false;
					}
					
					System.out.println(ret ? "You CAN proceed!" : "You can not proceed!");
					return ret;
				}
			}, 300
		);
		
		testmeth1();
	}
	
	public static void testAfter() {
		System.out.println("\n\ntestAfter()");
		
		final long time = System.currentTimeMillis();
		Object testObj = new Object() {
			@SuppressWarnings("unused")
			public void testafter() {
				System.out.println("testafter method called after: " + (System.currentTimeMillis()-time));
			}
			
			@SuppressWarnings("unused")
			public void after() {
				System.out.println("after method was called after: " + (System.currentTimeMillis()-time));
				ticker.interrupt();
			}
		};
		
		// Delays of 5000, 2000 and 3000; the completion checker over all three gates the after
		// method, which is the only call here that interrupts the ticker.
		QCall q1 = Util.QCall(testObj, "testafter").delay(5000);
		QCall q2 = Util.QCall(testObj, "testafter").delay(2000);
		QCall q3 = Util.QCall(testObj, "testafter").delay(3000);
		
		QCall checker = Util.completionChecker(q1, q2, q3).delay(10000);
		Util.afterCondition(checker, Util.QCall(testObj, "after"), 100, true).queue();
		
		q1.queue();
		q2.queue();
		q3.queue();
		
		ticker.run();
	}
	
	public static void testFutureAwaiter() {
		System.out.println("\n\ntestFutureAwaiter()");

		final long time = System.currentTimeMillis();
		
		Object testObj = new Object() {
			@SuppressWarnings("unused")
			public void test() {
				System.out.println("test method called after: " + (System.currentTimeMillis()-time));
			}
		};
		
		// A separate ticker on its own thread runs the calls so the main thread can block in
		// waitForCondition; the longest delay is 5000.
		Ticker dedicated = new Ticker();
		
		QCall q1 = Util.QCall(testObj, "test").delay(5000).queue(dedicated);
		QCall q2 = Util.QCall(testObj, "test").delay(2000).queue(dedicated);
		QCall q3 = Util.QCall(testObj, "test").delay(3000).queue(dedicated);
		QCall checker = Util.completionChecker(q1, q2, q3);
		
		System.out.println("wait until qcalls are done...");
		new Thread(dedicated).start();
		Util.waitForCondition(checker, 100);
		
		System.out.println("Done! Elapsed ms: "+(System.currentTimeMillis()-time));
		dedicated.interrupt();
	}
	
	public static void testCondition() {
		System.out.println("\n\ntestCondition()");
		
		Listener onSuccessListener = new Listener() {	
			@Override
			public void onListen() {
				System.out.println("Success");
				testmeth1();
				ticker.interrupt();
			}
		};
		
		Listener onFailListener = new Listener() {
			@Override
			public void onListen() {
				System.out.println("Fail");
				testmeth1();
				ticker.interrupt();
			}
		};
		
		// testmeth3 returns its argument, so this checker returns false every time it runs.
		QCall condchecker = Util.QCall(Test.class, "testmeth3").args(false).delay(3000);	
		Util.expectation(300, onSuccessListener, condchecker, onFailListener).queue();
		
		ticker.run();
	}
	
	@Override
	public void rootMethod(String anyparam) {
		System.out.println("root method WORKS! anyparam = "+anyparam);
	}
	
	public static void testAliased() {
		// Two methods carry the alias "aliased" through @Async and a plain static method is
		// literally named aliased, so this name fits both the annotated methods and the plain one.
		QCall q = Util.QCall(Test.class, ALIASED_METHOD, "testmeth1");
		Util.bind(q, Util.QCall((Object) ticker, "interrupt")).queue();
		ticker.run();
	}
	
	@Async(alias = ALIASED_METHOD)
	public static void aliasedMethod_1() {
		System.out.println("aliased1 call");
	}
	
	@Async(alias = ALIASED_METHOD)
	public static void aliasedMethod_2() {
		System.out.println("aliased2 call");
	}
	
	public static void aliased() {
		System.out.println("aliased also called");
	}
	
	public static void testRootMethod() {
		// Two fresh Test instances; superRootMethod is invoked by name with a String and an int.
		QCall testRootMethod = Util.QCall(new Test(), "rootMethod").args(":)");
		QCall testSuperRootMethod = Util.QCall(new Test(), "superRootMethod").args(":))", 9000);
		
		// The chain is queued with a delay of 500 and ends with the ticker interrupt.
		Util.linkedCalls(testRootMethod, testSuperRootMethod, Util.QCall((Object) ticker, "interrupt")).queue(500);
		
		ticker.run();
	}

    public static void genericTest() {
		System.out.println("\n\ngenericTest()");
		
		QCall qcall = Util.QCall(Test.class, "testmeth1").delay(300);
		QCall q2dCall = Util.QCall(Test.class, "testmeth2").args(9000).delay(500);
		QCall q3dCall = Util.QCall(Test.class, "testmeth2").args(100500);
		
		// qcall is rebuilt in layers: repeated with a count of 10 and the interrupt call, delayed,
		// bound with the two testmeth2 calls, then wrapped twice in proxyCall with delays of 1500
		// and 500.
		qcall = Util.repeated(qcall, 10, Util.QCall((Object) ticker, "interrupt"));
		qcall.delay(500);
		
		qcall = Util.proxyCall(Util.proxyCall(Util.bind(qcall, q2dCall, q3dCall)).delay(1500)).delay(500);
		// Queued straight on the ticker instead of through qcall.queue().
		ticker.queue(qcall);
		
		ticker.run();
	}

}
