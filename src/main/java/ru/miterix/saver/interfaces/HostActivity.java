package ru.miterix.saver.interfaces;

import java.util.Date;

/**
 * HostActivity - интерфейс для взаимодействия основной активности с фрагментами
 */
public interface HostActivity {

    /**
     * Получение даты, на которой находится основное приложение
     *
     * @return date
     */
    Date getDate();

    /**
     * Оповестить хостящую активность о событии
     *
     * @param event
     */
    void onConditionsChanged(int event);
}
