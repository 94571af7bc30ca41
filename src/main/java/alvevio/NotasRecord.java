/*
 * Immutable carrier for one notas row: 31 components in the order of a NotasPost input line and of
 * its INSERT column list, recnum first, then the key fields, then the values.
 */
package alvevio;

public record NotasRecord(
    int recnum,
    int matricula,
    int codigo_escola,
    int ano,
    int cod_disciplina,
    String etapa,
    int aval1,
    int aval2,
    int aval3,
    int aval4,
    int aval5,
    int aval6,
    int aval7,
    int aval8,
    int aval9,
    int pontos_extras,
    int med_avaliacoes,
    int rec_paralela,
    int media_interna,
    int media_externa,
    int media_da_etapa,
    int faltas,
    int faltas_acum,
    int cls_disc_turma,
    int cls_disc_serie,
    String status,
    String status_mensagem,
    String normal_dependen,
    int oculta_nota,
    int cod_itinerario,
    int em_1_itinerario
) {
}
