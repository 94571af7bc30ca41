CREATE TABLE IF NOT EXISTS computex (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  numero_contrato INT,
  versao VARCHAR(20),
  data_limite DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS monitmen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  pasta_leitura VARCHAR(255),
  url_interno VARCHAR(255),
  url_externo VARCHAR(255),
  url_local VARCHAR(255),
  socket_interno VARCHAR(255),
  socket_externo VARCHAR(255),
  caminho_bitmaps VARCHAR(255),
  pasta_gravacao VARCHAR(255),
  ano_corrente INT
) DEFAULT CHARSET=utf8mb4;
