package model;

public class NotasModel {
    public int recnum; //	Incremento automático
    public int matricula; //	Matrícula do Aluno
    public int codigo_escola;
    public int ano;
    public int cod_disciplina; //	Codigo da disciplina (Matéria)
    public String etapa; //	Número da Etapa (atualização)
    public int aval1; //	Nota da atualização na modalidade normal
    public int aval2;
    public int aval3;
    public int aval4;
    public int aval5;
    public int aval6;
    public int aval7;
    public int aval8;
    public int aval9;
    public int pontos_extras; //	Pontos Extras
    public int med_avaliacoes;
    public int rec_paralela;
    public int media_interna; //	Média
    public int media_externa; //	Média Final
    public int media_da_etapa;
    public int faltas;
    public int faltas_acum;
    public int cls_disc_turma;
    public int cls_disc_serie;
    public String status; //	NOR (em curso)/APR (aprovado)/REP (reprovado)
    public String status_mensagem;
    public String normal_dependen;
    public int oculta_nota;
    public int cod_itinerario;
    public int em_1_itinerario;
}
