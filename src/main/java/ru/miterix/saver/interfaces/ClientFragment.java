package ru.miterix.saver.interfaces;

/**
 * ClientFragment - интерфейс для взаимодействия хостящей активности и фрагментов
 */
public interface ClientFragment {

    // константы события - изменение условий, в которых работает фрагмент
    int NEW_DAY = 1;        //  Измениться дата
    int NEXT_DAY = 2;       //  Следующий день
    int PREV_DAY = 3;       //  Предыдущий день
    /**
     * These codes are passed as the int event to onConditionsChanged, so each value must stay
     * distinct for receivers to tell events apart.
     */
    int NEW_OPERATION = 4;  //  Новая операция

    /**
     * Обновление фрагмента в зависимости от произошедшего события
     *
     * @param event
     */
    void onConditionsChanged(int event);

    /**
     * Установка параметров отображения данных
     */
    void prepareData();

    /**
     * Обновление данных в фрагменте
     */
    void updateGUI();
}
