/*
 * Stand-in for the phone assistant's conversation engine (com.miui.voiceassist). speakFn "speaks"
 * by recording the text and, like a suspending text-to-speech call, resumes its continuation
 * later from another thread; onAgentTurnComplete counts finished turns.
 */
package com.aios.osbot.tools.phone.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public class CallConversationEngine {

    /** The assistant's own answer, spoken when the module lets a sentence through. */
    public static final String BUILT_IN_REPLY = "您好，机主现在不方便接听，请问您有什么事？";

    /** Everything spoken on the call, in order. */
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    public final AtomicInteger turnsCompleted = new AtomicInteger();

    public Function2<String, Continuation<? super Unit>, Object> speakFn = (text, continuation) -> {
        spoken.add(text);
        new Thread(() -> continuation.resumeWith(Unit.INSTANCE)).start();
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    };

    public Function0<Unit> onAgentTurnComplete = () -> {
        turnsCompleted.incrementAndGet();
        return Unit.INSTANCE;
    };

    /** The built-in flow: answer the caller's sentence with the assistant's own reply. */
    public void handleCallerSentence(String text) {
        spoken.add(BUILT_IN_REPLY);
        onAgentTurnComplete.invoke();
    }
}
