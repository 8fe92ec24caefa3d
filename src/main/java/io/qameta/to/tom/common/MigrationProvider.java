package io.qameta.to.tom.common;

/**
 * Интерфейс сервиса для выполнения миграции тест-кейсов.
 */
public interface MigrationProvider {

    /**
     * Проверка параметров миграции.
     *
     * @throws Exception если параметры миграции не валидны.
     */
    void validate() throws Exception;

    /**
     * Действия, выполенные до основной миграции (например: подготовка данных для миграции).
     */
    default void beforeMigration() {
    }

    /**
     * Действие по миграции тест-кейсов.
     */
    void migrate();

    /**
     *  Действия, выполняемые после миграции тест-кейсов (например: вывод собранной статистики).
     */
    default void afterMigration() {
    }
}
