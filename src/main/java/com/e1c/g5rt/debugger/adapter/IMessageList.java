/*
 * Declares the debug adapter's user-facing messages, each method paired with its Russian text in
 * @RuString. Callers go through the shared Messages instance, and the parameterized methods put
 * their argument in place of {0}.
 */
package com.e1c.g5rt.debugger.adapter;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface  IMessageList
{

    /**
     * The single shared instance that LocalizableFactory builds from this interface. Call
     * Messages.method() rather than implementing the interface yourself.
     */
    public static final IMessageList Messages = LocalizableFactory.create(IMessageList.class);
    
    @RuString("Локальные переменные")
    String local_variables_message();

    @RuString("Нельзя выполнить операцию, пока поток занят")
    String thread_is_not_suspended();

    @RuString("Попытка выполнить запрос для несуществующего потока исполнения")
    String attempted_to_execute_a_request_for_non_existent_execution_thread();

    @RuString("Потеряно соединение с сервером отладки")
    String unexpected_disconnect();

    @RuString("Произошла внутренняя ошибка отладчика.")
    String internal_error();

    @RuString("Сеанс отладки завершен.")
    String debug_session_finished();

    /**
     * The doubled apostrophes follow MessageFormat quoting, so the session name appears between
     * single quotes rather than the apostrophes escaping {0}.
     */
    @RuString("Инициализация нового сеанса отладки ''{0}''")
    String starting_debug_session(String sessionName);

    @RuString("Не выбран фрейм.")
    String error_evaluation_no_active_frame();

    @RuString("возможно отладка на сервере отключена - проверьте в настройках экземпляра сервера")
    String may_be_debug_server_disabled();

    @RuString("Выброшенные исключения")
    String raised_exceptions();

    @RuString("Необработанные исключения")
    String unhandled_exceptions();

    @RuString("Остановка на исключениях, содержащих текст")
    String stop_on_exceptions_containing_text();

    /**
     * Takes the thread id as a String, not an int, so callers must convert a numeric id first.
     */
    @RuString("Поток #{0}")
    String thread_with_id(String threadId);

    @RuString("Точка останова еще не подтверждена агентом отладки")
    String breakpoint_is_unverified();

    /**
     * This and the next five methods are short lowercase stop-reason phrases, one per kind of
     * stop: step, breakpoint, exception, pause, entry and function breakpoint.
     */
    @RuString("остановлен на шаге")
    String stopped_on_step();

    @RuString("остановлен на точке")
    String stopped_on_breakpoint();

    @RuString("остановлен по исключению")
    String stopped_on_exception();

    @RuString("приостановлен")
    String stopped_on_pause();

    @RuString("остановлен на входе")
    String stopped_on_entry();

    @RuString("остановлен на вызове")
    String stopped_on_function_breakpoint();

}
