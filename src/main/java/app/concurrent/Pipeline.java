/*
 * Contract that turns app.functions callbacks into Action, Guard, ValueConsumer and Predicate
 * objects. It also exposes a Mapper and a StorageHandle, and runs Function0 work plainly, guarded,
 * or with an extra argument.
 */
package app.concurrent;

import app.functions.Function0;
import app.functions.Function1;

public interface Pipeline {
    Action createAction(Function0 function0);

    Guard createGuard(Function0 function0);

    ValueConsumer createConsumer(Function1 function1);

    Predicate createPredicate(Function1 function1);

    Mapper getMapper();

    StorageHandle getOptions();

    Object execute(Function0 function0);

    Guard executeGuarded(Function0 function0, Function1 function1, Function1 function12);

    Guard executeWith(Function0 function0, Object obj);
}
